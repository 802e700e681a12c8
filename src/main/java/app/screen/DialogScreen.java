/*
 * Runs modal dialogs on a GameCanvas. showDialog and promptText build a DialogScreen, store it in
 * canvas.dialog and block in loop() until input closes it, then clear the field and return the
 * result or the typed text; showAndWait paints one dialog and waits on a thread instead. The
 * constructor lays out the frame from the style and the wrapped body, and paint draws background,
 * title, body by mode, an input box, scroll arrows and soft keys. loop() runs update in 50 ms
 * steps, repaints, then drains key events in handleInput, which sets result, running and
 * keyAction. Modes 4 and 6 draw score lists scrolled by listScroll; other modes scroll wrapped
 * text by textScroll.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;

public final class DialogScreen
{
    /**
     * Wraps the body, gives the line height as glyphHeight plus spacing, and draws every body and
     * list text.
     */
    public TextRenderer renderer;
    /**
     * Canvas that hosts the dialog; loop() asks it for elapsed time and repaints it.
     */
    public GameCanvas canvas;
    /**
     * Picks input handling and body drawing: 0 to 2 plain text, with 1 returning a choice in
     * result and 2 painted without soft keys, 3 text entry, and 4 and 6 score lists.
     */
    public int mode;
    /**
     * Picks the frame: 0 full-screen black, 1, 2 and 4 start below a 19-pixel band, and 3 is a
     * small centred box; 2 also centres the text above an input box and 4 adds icon columns.
     */
    public int style;
    /**
     * layoutColumns overwrites the '$' characters here with spaces in place, so the caller's array
     * is changed.
     */
    public char[] body;
    /**
     * Wrapped body as rows of character indexes; layoutColumns treats element 0 and element 1 of a
     * row as the first and last index of that line.
     */
    public short[][] lines;
    public char[] title;
    /**
     * Horizontal inset of the frame; width subtracts it once for each side.
     */
    public int offsetX;
    /**
     * y where the frame starts; the rest of the layout is measured from it.
     */
    public int topY;
    public int width;
    public int height;
    /**
     * top and bottom bound the scroll arrows: the up arrow's narrowest row is at top and the down
     * arrow's at bottom - 1.
     */
    public int top;
    public int bottom;
    /**
     * Width of the widest arrow row, twice frameLines.
     */
    public int frameStep;
    /**
     * Rows in each scroll arrow, which is also the height kept clear for it above the content.
     */
    public int frameLines;
    /**
     * x and y are the content origin; the constructor and layoutColumns shift them for centring
     * and icons.
     */
    public int x;
    public int y;
    /**
     * Size of the clip box used for the body.
     */
    public int contentWidth;
    public int contentHeight;
    /**
     * y of the text entry box drawn in mode 3; set only for style 2.
     */
    public int cursorY;
    /**
     * Held direction: 1 text up, 2 text down, 3 list up, 4 list down, -1 none; update repeats it
     * on every tick until it is cleared.
     */
    public int keyAction;
    /**
     * Turns on the arrows and the up and down keys; in modes 4 and 6 the list layout recomputes it
     * on every paint.
     */
    public boolean scrollable;
    /**
     * Text scroll in pixels, from 0 to the limit set in scrollDown.
     */
    public int textScroll;
    /**
     * Whole text lines that fit in contentHeight.
     */
    public int visibleLines;
    /**
     * Value returned by showDialog: 0 unless a mode 1 dialog sets 1 for confirm or 2 for back.
     */
    public int result;
    /**
     * Largest listScroll in pixels, set by the list layout.
     */
    public int maxScroll;
    /**
     * List scroll in pixels, moved one pixel per step by scrollByKey.
     */
    public int listScroll;
    /**
     * Height of one list row, including the 5-pixel gap under its box.
     */
    public int rowHeight;
    /**
     * Rows drawn in the list band, capped at the number of entries.
     */
    public int visibleRows;
    /**
     * Bit 0x1 lets the confirm keys close modes 0, 3, 4 and 6 and bit 0x4 lets the back key close
     * mode 0; the same value goes to drawSoftKeys.
     */
    public int flags;
    /**
     * Margin on each side of a list row box.
     */
    private static int padding;
    /**
     * Multiplier on renderer spacing for the gap above the level label in drawGrid.
     */
    private static int spacingFactor;
    /**
     * Frame index per icon; paintColumns repeats the same frame for each index.
     */
    public int[] iconFrames;
    /**
     * Two slots per icon: the even one is copied from a table of zeros and the odd one holds the
     * icon's y offset within the text.
     */
    public int[] columnOffsets;
    /**
     * Width of the widest icon frame, by which the text is shifted right.
     */
    public int iconWidth;
    /**
     * Set by loop() and cleared by input to end the dialog.
     */
    private boolean running;
    
    static {
        DialogScreen.padding = 10;
        DialogScreen.spacingFactor = 1;
    }
    
    /**
     * Sets defaults, then the arguments, then derives the geometry in order: frame from style,
     * content box, wrapped lines, scroll need, then centring for the style. For style 1 with
     * glyphHeight 10 and spacing 2 this gives topY 19, height 189, top 21, bottom 206, y 28,
     * contentHeight 171 and visibleLines 14.
     */
    private DialogScreen(final int mode, final int style, final char[] body, final char[] title, final TextRenderer renderer, final GameCanvas canvas, final int flags) {
        this.style = 0;
        this.body = new char[0];
        this.title = new char[0];
        this.offsetX = 0;
        this.topY = 0;
        this.width = 0;
        this.height = 0;
        this.top = 0;
        this.bottom = 0;
        this.frameStep = 0;
        this.frameLines = 0;
        this.x = 0;
        this.y = 0;
        this.contentWidth = 0;
        this.contentHeight = 0;
        this.cursorY = 0;
        this.keyAction = -1;
        this.scrollable = false;
        this.textScroll = 0;
        this.visibleLines = 0;
        this.result = 0;
        this.mode = mode;
        this.style = style;
        this.body = body;
        this.title = title;
        // The cast keeps only the low 8 bits, so the -1 passed by showAndWait still has every bit
        // set.
        this.flags = (byte)flags;
        this.renderer = renderer;
        this.canvas = canvas;
        switch (style) {
            case 0: {
                this.offsetX = 0;
                this.topY = 0;
                break;
            }
            case 4:
            case 1:
            case 2: {
                this.offsetX = 0;
                this.topY = 19;
                break;
            }
            case 3: {
                // Style 3 places the box around 88 and 110: with glyphHeight 10, offsetX is 88 -
                // 70 - 4 = 14 and topY is 110 - 60 = 50.
                this.offsetX = 88 - this.renderer.glyphHeight * 7 - 4;
                this.topY = 110 - this.renderer.glyphHeight * 6;
                break;
            }
        }
        this.width = GameCanvas.canvasWidth - this.offsetX * 2;
        // The frame stops 12 pixels above the bottom of the 220-pixel area that paint clips to.
        this.height = 220 - this.topY - 12;
        this.top = this.topY + 2;
        this.bottom = this.topY + this.height - 2;
        this.frameLines = 5;
        this.frameStep = this.frameLines * 2;
        this.x = this.offsetX + 2;
        // Content starts below the top arrow: 2 pixels of frame, frameLines arrow rows, then a
        // 2-pixel gap.
        this.y = this.top + this.frameLines + 2;
        this.contentWidth = this.width - 4;
        // Takes off the frame and the room for both arrows; for style 0 this is 208 - 4 - 10 - 4 =
        // 190.
        this.contentHeight = this.height - 4 - this.frameLines * 2 - 4;
        if (style == 4) {
            // Runs before the wrap below because it moves x and narrows contentWidth for the
            // icons.
            this.layoutColumns();
        }
        this.lines = this.renderer.wrap(this.body, this.contentWidth);
        if (style == 3) {
            // Style 3 sizes the box to fourteen glyph heights wide and at most eight lines tall;
            // with 3 lines and glyphHeight 10, contentHeight is 10 * 5 + 4 = 54.
            this.contentWidth = this.renderer.glyphHeight * 7 * 2 + 4;
            if (this.lines.length > 7) {
                this.contentHeight = this.renderer.glyphHeight * 8 + 4;
            }
            else {
                this.contentHeight = this.renderer.glyphHeight * (this.lines.length + 2) + 4;
            }
            this.bottom = this.y + this.contentHeight + 8 + 1;
        }
        // Spacing counts only between lines: 3 lines at glyphHeight 10 and spacing 2 give 36 - 2 =
        // 34.
        final int textHeight = this.lines.length * (this.renderer.glyphHeight + this.renderer.spacing) - this.renderer.spacing;
        this.keyAction = -1;
        if (textHeight > this.contentHeight) {
            this.scrollable = true;
        }
        // List modes start scrollable; layoutItems or layoutGrid replace the value on each paint.
        if (mode == 4 || mode == 6) {
            this.scrollable = true;
        }
        this.visibleLines = this.contentHeight / (this.renderer.glyphHeight + this.renderer.spacing);
        switch (style) {
            case 2: {
                // The shift halves the whole difference, centring the text plus a 24-pixel input
                // box and an 8-pixel gap: with contentHeight 171 and textHeight 34, y grows by 52
                // to 80 and cursorY becomes 122.
                this.y += this.contentHeight - textHeight - 24 - 8 >> 1;
                this.cursorY = this.y + textHeight + 8;
                break;
            }
            case 3: {
                // Style 3 recomputes y from topY using the height of seven lines, and bottom then
                // sits 16 pixels below the box for the down arrow.
                this.y = this.topY - (this.contentHeight - (7 * (this.renderer.glyphHeight + this.renderer.spacing) - this.renderer.spacing) - 24 - 8 >> 1);
                this.bottom = this.y + this.contentHeight + 16;
                break;
            }
        }
    }
    
    /**
     * Draws in layers: background by style, icons for style 4, title, body clipped to the content
     * box, the mode 3 input box, scroll arrows and soft keys. The clip goes back to the full
     * screen before the input box and arrows so they can lie outside the content box.
     */
    public final void paint(final Graphics g) {
        g.setClip(0, 0, GameCanvas.canvasWidth, 220);
        if (this.style == 0) {
            g.setColor(-16777216);
            g.fillRect(0, 0, GameCanvas.canvasWidth, 220);
        }
        else if (this.style == 3) {
            // The fill colour is picked through menuColors and rowTable by the current level; the
            // outline that follows reaches one pixel further left and one further down than the
            // fill.
            g.setColor(GameCanvas.menuColors[GameCanvas.rowTable[GameCanvas.currentLevel]]);
            g.fillRect(this.x - 2, this.y - 4, this.contentWidth + 4, this.contentHeight + 8);
            g.setColor(0);
            g.drawRect(this.x - 2 - 1, this.y - 4, this.contentWidth + 4 + 1, this.contentHeight + 8 + 1);
        }
        else {
            GameCanvas.drawBackground(g);
        }
        if (this.style == 4) {
            this.paintColumns(g);
        }
        if (this.title != null && !this.title.equals("")) {
            // List modes draw the title with GameCanvas.font; other modes use this dialog's
            // renderer.
            if (this.mode != 4 && this.mode != 6) {
                this.renderer.drawText(g, this.title, 0, 3, GameCanvas.canvasWidth, 16, 3);
            }
            else {
                GameCanvas.font.drawText(g, this.title, 0, 3, GameCanvas.canvasWidth, 16, 3);
            }
        }
        if (this.style == 4) {
            // For style 4 the clip runs from x to the right edge instead of stopping at
            // contentWidth.
            g.setClip(this.x, this.y, GameCanvas.canvasWidth, this.contentHeight);
        }
        else {
            g.setClip(this.x, this.y, this.contentWidth, this.contentHeight);
        }
        switch (this.mode) {
            case 0:
            case 1:
            case 2: {
                if (this.scrollable) {
                    this.renderer.drawWrapped(g, this.body, this.lines, this.x, this.y - this.textScroll % (this.renderer.glyphHeight + this.renderer.spacing), this.contentWidth, 1, this.textScroll / (this.renderer.glyphHeight + this.renderer.spacing), this.visibleLines + 1);
                    break;
                }
                this.renderer.drawText(g, this.body, this.x, this.y, this.contentWidth, this.contentHeight, 3);
                break;
            }
            case 3: {
                this.renderer.drawText(g, this.body, this.x, this.y, this.contentWidth, this.contentHeight, 17);
                break;
            }
            case 4:
            case 6: {
                this.paintScrollable(g);
                break;
            }
        }
        g.setClip(0, 0, GameCanvas.canvasWidth, 220);
        switch (this.mode) {
            case 3: {
                g.setColor(-16777216);
                g.drawRect(4, this.cursorY - 1, 168, 26);
                String s = "_";
                // The underscore cursor is dropped once the text is longer than 7 characters.
                if (GameCanvas.keys.text.toString().length() > 7) {
                    s = "";
                }
                this.renderer.drawText(g, GameCanvas.keys.text + s, 4, this.cursorY, 168, 24, 3);
                break;
            }
        }
        if (this.scrollable) {
            g.setColor(-16777216);
            // Each arrow is frameLines rows narrowing by 2 pixels and centred on the screen: with
            // frameLines 5 the rows are 10, 8, 6, 4 and 2 wide, the top arrow narrowing up to top
            // and the bottom one narrowing down to bottom - 1.
            for (int i = 0; i < this.frameLines; ++i) {
                final int rowWidth = this.frameStep - 2 * i;
                final int rowX = GameCanvas.canvasWidth - rowWidth >> 1;
                g.drawLine(rowX, this.top + this.frameLines - i - 1, rowX + rowWidth - 1, this.top + this.frameLines - i - 1);
                g.drawLine(rowX, this.bottom - this.frameLines + i, rowX + rowWidth - 1, this.bottom - this.frameLines + i);
            }
        }
        // Soft keys are left off for mode 2 and for the style 3 box.
        if (this.mode != 2 && this.style != 3) {
            GameCanvas.drawSoftKeys(g, this.flags);
        }
    }
    
    /**
     * Moves listScroll one pixel per call in the list modes, up for keyAction 3 and down for 4,
     * held within 0 to maxScroll. update calls it on every tick while the action stays set.
     */
    private void scrollByKey() {
        if (this.mode != 4 && this.mode != 6) {
            return;
        }
        if (this.keyAction == 3) {
            --this.listScroll;
            if (this.listScroll < 0) {
                this.listScroll = 0;
            }
        }
        if (this.keyAction == 4) {
            ++this.listScroll;
            if (this.listScroll > this.maxScroll) {
                this.listScroll = this.maxScroll;
            }
        }
    }
    
    /**
     * Each row holds two text lines plus 10 pixels, and as many rows as fit in contentHeight are
     * shown. With glyphHeight 10, spacing 2, contentHeight 171 and 8 entries, rowHeight is 32,
     * visibleRows 5 and maxScroll 96.
     */
    private void layoutItems() {
        this.rowHeight = this.renderer.glyphHeight + this.renderer.spacing + this.renderer.glyphHeight + 10;
        // HSC must not be empty, because the last element is read at index count - 1.
        final int count = GameCanvas.HSC.length;
        this.visibleRows = this.contentHeight / this.rowHeight;
        if (this.visibleRows < count) {
            this.scrollable = true;
        }
        else {
            this.visibleRows = count;
            this.scrollable = false;
        }
        this.maxScroll = (count - this.visibleRows) * this.rowHeight;
        if (GameCanvas.HSC[count - 1].score > 6) {
            // When the last entry's score is above 6, one more row of scroll room is added.
            this.maxScroll += this.rowHeight;
        }
    }
    
    /**
     * Same sizing as layoutItems, counted over highscoreScores and without the extra row; when all
     * rows fit, maxScroll is 0.
     */
    private void layoutGrid() {
        this.rowHeight = this.renderer.glyphHeight + this.renderer.spacing + this.renderer.glyphHeight + 10;
        final int count = GameCanvas.highscoreScores.length;
        this.visibleRows = this.contentHeight / this.rowHeight;
        if (this.visibleRows < count) {
            this.scrollable = true;
        }
        else {
            this.visibleRows = count;
            this.scrollable = false;
        }
        this.maxScroll = (count - this.visibleRows) * this.rowHeight;
    }
    
    /**
     * Re-runs the layout for the current mode on every paint, then draws the list centred on y
     * 110: 5 rows of 32 pixels give listTop 110 - 80 = 30.
     */
    private void paintScrollable(final Graphics graphics) {
        if (this.mode == 6) {
            this.layoutGrid();
        }
        else {
            this.layoutItems();
        }
        final int listTop = 110 - (this.visibleRows * this.rowHeight >> 1);
        if (this.scrollable) {
            // While scrolling, the clip keeps rows moved by listScroll from showing outside the
            // visible band.
            graphics.setClip(0, listTop, GameCanvas.canvasWidth, this.visibleRows * this.rowHeight);
            this.drawItems(graphics, 0, listTop, GameCanvas.canvasWidth);
            graphics.setClip(0, 0, GameCanvas.canvasWidth, 220);
        }
        else {
            this.drawItems(graphics, 0, listTop, GameCanvas.canvasWidth);
        }
        graphics.setClip(0, 0, GameCanvas.canvasWidth, 220);
    }
    
    /**
     * Draws one boxed row per HSC entry at listTop + i * rowHeight - listScroll. Each box is
     * rowHeight - 5 tall with a 1-pixel border, a rule under the first text line and a divider
     * between the columns. The upper line holds score and name, the lower line initials and time,
     * with columns five glyph heights wide.
     */
    private void drawItems(final Graphics g, final int listLeft, final int listTop, final int listWidth) {
        if (this.mode == 6) {
            this.drawGrid(g, listLeft, listTop, listWidth);
            return;
        }
        final int length = GameCanvas.HSC.length;
        final int columnWidth = this.renderer.glyphHeight * 5;
        // Boxes span the screen less padding on each side, 20 pixels narrower than canvasWidth
        // with padding 10.
        final int boxWidth = GameCanvas.canvasWidth - (DialogScreen.padding << 1);
        for (int i = 0; i < length; ++i) {
            // The row whose id equals GameCanvas.HSCodes gets the highlight colours and text
            // style 0. Other rows get style 1.
            if (GameCanvas.HSCodes == GameCanvas.HSC[i].score) {
                g.setColor(-16749611);
                g.fillRect(DialogScreen.padding, listTop + i * this.rowHeight - this.listScroll, boxWidth, this.rowHeight - 5);
                g.setColor(-6370055);
                g.fillRect(DialogScreen.padding + 1, listTop + i * this.rowHeight - this.listScroll + 1, boxWidth - 2, this.rowHeight - 5 - 2);
                g.setColor(-16749611);
                g.drawLine(DialogScreen.padding, listTop + i * this.rowHeight + this.renderer.glyphHeight + this.renderer.spacing + 2 - this.listScroll, boxWidth + DialogScreen.padding - 2, listTop + i * this.rowHeight + this.renderer.glyphHeight + this.renderer.spacing + 2 - this.listScroll);
                // A vertical divider sits 5 pixels left of the second column, which starts at
                // listLeft + 5 glyph widths.
                g.drawLine(listLeft + columnWidth - 5, listTop + i * this.rowHeight - this.listScroll, listLeft + columnWidth - 5, listTop + i * this.rowHeight - this.listScroll + (this.rowHeight - 5) - 2);
                this.renderer.setStyle(0);
            }
            else {
                g.setColor(-11171395);
                g.fillRect(DialogScreen.padding, listTop + i * this.rowHeight - this.listScroll, boxWidth, this.rowHeight - 5);
                g.setColor(-14454595);
                g.fillRect(DialogScreen.padding + 1, listTop + i * this.rowHeight - this.listScroll + 1, boxWidth - 2, this.rowHeight - 5 - 2);
                g.setColor(-11171395);
                g.drawLine(DialogScreen.padding, listTop + i * this.rowHeight + this.renderer.glyphHeight + this.renderer.spacing + 2 - this.listScroll, boxWidth + DialogScreen.padding - 2, listTop + i * this.rowHeight + this.renderer.glyphHeight + this.renderer.spacing + 2 - this.listScroll);
                g.drawLine(listLeft + columnWidth - 5, listTop + i * this.rowHeight - this.listScroll, listLeft + columnWidth - 5, listTop + i * this.rowHeight - this.listScroll + (this.rowHeight - 5) - 2);
                this.renderer.setStyle(1);
            }
            this.renderer.drawText(g, Integer.toString(GameCanvas.HSC[i].score), listLeft, listTop + i * this.rowHeight + 2 - this.listScroll, columnWidth, 1000, 17);
            this.renderer.drawText(g, GameCanvas.HSC[i].name, listLeft + columnWidth, listTop + i * this.rowHeight + 2 - this.listScroll, columnWidth, 1000, 20);
            this.renderer.drawText(g, GameCanvas.HSC[i].initials, listLeft, listTop + i * this.rowHeight + this.renderer.glyphHeight + this.renderer.spacing + 2 - this.listScroll, listLeft + columnWidth, 1000, 17);
            this.renderer.drawText(g, "" + GameCanvas.HSC[i].time, listLeft + columnWidth, listTop + i * this.rowHeight + 2 + this.renderer.glyphHeight + this.renderer.spacing - this.listScroll, listWidth - columnWidth, 1000, 20);
        }
    }
    
    /**
     * Draws the highscoreScores table with the same boxes as drawItems and highlights row 0. Each
     * row shows its 1-based rank and score on the upper line and langStrings[7] with the level on
     * the lower line; the divider ends glyphHeight + 1 pixels higher than in drawItems.
     */
    private void drawGrid(final Graphics g, final int listLeft, final int listTop, final int listWidth) {
        final int length = GameCanvas.highscoreScores.length;
        final int columnWidth = this.renderer.glyphHeight * 5;
        final int boxWidth = GameCanvas.canvasWidth - (DialogScreen.padding << 1);
        final int gap = this.renderer.spacing * DialogScreen.spacingFactor;
        for (int i = 0; i < length; ++i) {
            if (i == 0) {
                g.setColor(-16749611);
                g.fillRect(DialogScreen.padding, listTop + i * this.rowHeight - this.listScroll, boxWidth, this.rowHeight - 5);
                g.setColor(-6370055);
                g.fillRect(DialogScreen.padding + 1, listTop + i * this.rowHeight - this.listScroll + 1, boxWidth - 2, this.rowHeight - 5 - 2);
                g.setColor(-16749611);
                g.drawLine(DialogScreen.padding, listTop + i * this.rowHeight + this.renderer.glyphHeight + this.renderer.spacing + 2 - this.listScroll, boxWidth + DialogScreen.padding - 2, listTop + i * this.rowHeight + this.renderer.glyphHeight + this.renderer.spacing + 2 - this.listScroll);
                g.drawLine(listLeft + columnWidth - 5, listTop + i * this.rowHeight - this.listScroll, listLeft + columnWidth - 5, listTop + i * this.rowHeight - this.listScroll + (this.rowHeight - 5) - 3 - this.renderer.glyphHeight);
                this.renderer.setStyle(0);
            }
            else {
                g.setColor(-11171395);
                g.fillRect(DialogScreen.padding, listTop + i * this.rowHeight - this.listScroll, boxWidth, this.rowHeight - 5);
                g.setColor(-14454595);
                g.fillRect(DialogScreen.padding + 1, listTop + i * this.rowHeight - this.listScroll + 1, boxWidth - 2, this.rowHeight - 5 - 2);
                g.setColor(-11171395);
                g.drawLine(DialogScreen.padding, listTop + i * this.rowHeight + this.renderer.glyphHeight + this.renderer.spacing + 2 - this.listScroll, boxWidth + DialogScreen.padding - 2, listTop + i * this.rowHeight + this.renderer.glyphHeight + this.renderer.spacing + 2 - this.listScroll);
                g.drawLine(listLeft + columnWidth - 5, listTop + i * this.rowHeight - this.listScroll, listLeft + columnWidth - 5, listTop + i * this.rowHeight - this.listScroll + (this.rowHeight - 5) - 3 - this.renderer.glyphHeight);
                this.renderer.setStyle(1);
            }
            this.renderer.drawText(g, "" + (i + 1), listLeft, listTop + i * this.rowHeight + 2 - this.listScroll, columnWidth, 1000, 17);
            this.renderer.drawText(g, GameCanvas.langStrings[7] + " " + GameCanvas.highscoreLevels[i], listLeft + columnWidth, listTop + i * this.rowHeight + this.renderer.glyphHeight + gap + 2 - this.listScroll, columnWidth << 1, 1000, 20);
            // The score is placed at half of boxWidth - listLeft - columnWidth.
            this.renderer.drawText(g, "" + GameCanvas.highscoreScores[i], boxWidth - listLeft - columnWidth >> 1, listTop + i * this.rowHeight + 2 - this.listScroll, listWidth - columnWidth, 1000, 17);
        }
    }
    
    /**
     * Draws one icon per iconFrames entry at x 1, beside the text line that layoutColumns recorded
     * for it, and draws nothing until both sprites exist. Each y starts at the content top, adds
     * the line offset, subtracts half the frame width and adds half a line height to centre on the
     * line, then follows textScroll.
     */
    private void paintColumns(final Graphics g) {
        if (GameWorld.tileSprite != null && GameWorld.pickupSprite != null) {
            g.setClip(0, this.y + 2, GameCanvas.canvasWidth, this.contentHeight - 2 - 2 + 4);
            for (int i = 0; i < this.iconFrames.length; ++i) {
                Animation sprite;
                switch (i) {
                    case 0: {
                        sprite = GameWorld.tileSprite;
                        sprite.draw(g, 3, 1, this.y + 2 - (this.listScroll >> 8) + this.columnOffsets[i * 2 + 1] - (GameWorld.tileSprite.frameWidth(3) >> 1) + (this.renderer.glyphHeight >> 1) + (this.renderer.spacing >> 1) - this.textScroll, (byte)0);
                        continue;
                    }
                    case 1: {
                        sprite = GameWorld.tileSprite;
                        sprite.draw(g, 1, 1, this.y + 2 - (this.listScroll >> 8) + this.columnOffsets[i * 2 + 1] - (GameWorld.tileSprite.frameWidth(1) >> 1) + (this.renderer.glyphHeight >> 1) + (this.renderer.spacing >> 1) - this.textScroll, (byte)0);
                        continue;
                    }
                    case 2: {
                        sprite = GameWorld.pickupSprite;
                        sprite.draw(g, 4, 1, this.y + 2 - (this.listScroll >> 8) + this.columnOffsets[i * 2 + 1] - (GameWorld.pickupSprite.frameWidth(4) >> 1) + (this.renderer.glyphHeight >> 1) + (this.renderer.spacing >> 1) - this.textScroll, (byte)0);
                        continue;
                    }
                    case 3: {
                        sprite = GameWorld.tileSprite;
                        sprite.draw(g, 0, 1, this.y + 2 - (this.listScroll >> 8) + this.columnOffsets[i * 2 + 1] - (GameWorld.tileSprite.frameWidth(0) >> 1) + (this.renderer.glyphHeight >> 1) + (this.renderer.spacing >> 1) - this.textScroll, (byte)0);
                        continue;
                    }
                    case 4: {
                        sprite = GameWorld.pickupSprite;
                        sprite.draw(g, 0, 1, this.y + 2 - (this.listScroll >> 8) + this.columnOffsets[i * 2 + 1] - (GameWorld.pickupSprite.frameWidth(0) >> 1) + (this.renderer.glyphHeight >> 1) + (this.renderer.spacing >> 1) - this.textScroll, (byte)0);
                        continue;
                    }
                    case 5: {
                        sprite = GameWorld.pickupSprite;
                        sprite.draw(g, 2, 1, this.y + 2 - (this.listScroll >> 8) + this.columnOffsets[i * 2 + 1] - (GameWorld.pickupSprite.frameWidth(2) >> 1) + (this.renderer.glyphHeight >> 1) + (this.renderer.spacing >> 1) - this.textScroll, (byte)0);
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
            g.setClip(0, 0, GameCanvas.canvasWidth, 220);
        }
    }
    
    /**
     * Blocks in loop() until the dialog closes and returns its result; canvas.dialog holds the
     * dialog only while it runs, replacing any earlier one.
     */
    public static int showDialog(final int mode, final int style, final char[] body, final char[] title, final TextRenderer renderer, final GameCanvas canvas, final int flags) {
        canvas.dialog = new DialogScreen(mode, style, body, title, renderer, canvas, flags);
        canvas.dialog.loop();
        final int result = canvas.dialog.result;
        canvas.dialog = null;
        System.gc();
        return result;
    }
    
    /**
     * Runs a mode 3, style 2 text entry and returns what was typed. Key text entry is switched on
     * with maxLength before and off after, and the buffer is emptied first so old text does not
     * show. Confirm closes it only once update has set flags to 9, that is with at least 3
     * characters, and back on an empty buffer closes it with an empty string.
     */
    public static String promptText(final char[] body, final char[] title, final TextRenderer renderer, final GameCanvas canvas, final int softKeys, final int maxLength) {
        GameCanvas.keys.start(true, maxLength);
        if (GameCanvas.keys.text.length() > 0) {
            GameCanvas.keys.text.delete(0, GameCanvas.keys.text.length());
        }
        canvas.dialog = new DialogScreen(3, 2, body, title, renderer, canvas, 4);
        canvas.dialog.loop();
        GameCanvas.keys.start(false, 0);
        canvas.dialog = null;
        System.gc();
        return GameCanvas.keys.text.toString();
    }
    
    /**
     * Shows a mode 2 dialog without an input loop: it is painted once, then the caller blocks on
     * thread.join until that thread ends. An InterruptedException from join passes to the caller.
     */
    public static void showAndWait(final char[] body, final char[] title, final TextRenderer renderer, final Thread thread, final GameCanvas canvas) throws Exception {
        canvas.dialog = new DialogScreen(2, 1, body, title, renderer, canvas, -1);
        canvas.repaint();
        canvas.serviceRepaints();
        thread.join();
        canvas.dialog = null;
        System.gc();
    }
    
    /**
     * One 50 ms step: repeats the held scroll action, then for mode 3 sets the soft keys from the
     * text length, 4 when empty, 8 for 1 or 2 characters and 9 from 3 on. Only 9 has bit 0x1, so
     * confirm closes the prompt only with at least 3 characters.
     */
    private void update() {
        if (this.scrollable) {
            if (this.keyAction == 1) {
                this.scrollUp();
            }
            else if (this.keyAction == 2) {
                this.scrollDown();
            }
            else if (this.keyAction == 4 || this.keyAction == 3) {
                this.scrollByKey();
            }
        }
        switch (this.mode) {
            case 3: {
                if (GameCanvas.keys.text.length() == 0) {
                    this.flags = 4;
                }
                else if (GameCanvas.keys.text.length() < 3) {
                    this.flags = 8;
                }
                else if (GameCanvas.keys.text.length() >= 3) {
                    this.flags = 9;
                }
                break;
            }
        }
    }
    
    /**
     * Lays out style 4 icons: finds the widest icon frame, shifts the text right by it, rewraps,
     * then maps each '$' in the body to the wrapped line it falls in and stores that line's offset
     * in the odd slots of columnOffsets. The body may hold at most six '$' characters, the size of
     * markers; unused slots stay 0 and map to the line holding index 0.
     */
    private void layoutColumns() {
        final int[] iconFrames = { 3, 1, 4, 0, 0, 2 };
        final int[] columnOffsets = { 0, 0, 0, 0, 0, 0 };
        int markerCount = 0;
        final int[] markers = new int[iconFrames.length];
        this.iconFrames = iconFrames;
        this.columnOffsets = new int[iconFrames.length * 2];
        this.iconWidth = 0;
        for (int i = 0; i < iconFrames.length; ++i) {
            Animation sprite;
            switch (i) {
                case 0:
                case 1:
                case 3: {
                    sprite = GameWorld.tileSprite;
                    break;
                }
                case 2:
                case 4:
                case 5: {
                    sprite = GameWorld.pickupSprite;
                    break;
                }
                default: {
                    sprite = GameWorld.pickupSprite;
                    break;
                }
            }
            // iconWidth ends as the widest icon, and text is shifted right by that amount.
            if (sprite.frameWidth(iconFrames[i]) > this.iconWidth && columnOffsets[i] >= 0) {
                this.iconWidth = sprite.frameWidth(iconFrames[i]);
            }
        }
        this.x += this.iconWidth;
        // Menu screens 1 and 3 reserve the icon width on both sides, measured from the full
        // 176-pixel screen. Other screens reserve it on the left only.
        if (GameCanvas.menuScreen != 1 && GameCanvas.menuScreen != 3) {
            this.contentWidth -= this.iconWidth;
        }
        else {
            this.contentWidth = GameCanvas.canvasWidth - (this.iconWidth << 1);
        }
        // Wrapping happens while the '$' characters are still in the body, so each marker keeps
        // its place in the line ranges.
        this.lines = this.renderer.wrap(this.body, this.contentWidth);
        for (int i = 0; i < columnOffsets.length; ++i) {
            this.columnOffsets[i * 2 + 0] = columnOffsets[i];
        }
        // each '$' in the text marks the line an icon is drawn beside
        for (int i = 0; i < this.body.length; ++i) {
            if (this.body[i] == '$') {
                markers[markerCount] = i;
                ++markerCount;
                this.body[i] = ' ';
            }
        }
        // When the text is shorter than the box, offsets move down by half the spare height: 9
        // lines in 13 visible rows of 12 pixels give (4 * 12) >> 1 = 24.
        int centerOffset = 0;
        this.visibleLines = (this.contentHeight - 2 - 2) / (this.renderer.spacing + this.renderer.glyphHeight);
        if (this.lines.length < this.visibleLines) {
            centerOffset = (this.visibleLines - this.lines.length) * (this.renderer.spacing + this.renderer.glyphHeight) >> 1;
        }
        for (int i = 0; i < markers.length; ++i) {
            for (int line = 0; line < this.lines.length; ++line) {
                if (markers[i] >= this.lines[line][0] && markers[i] <= this.lines[line][1]) {
                    this.columnOffsets[i * 2 + 1] = line * (this.renderer.glyphHeight + this.renderer.spacing) + centerOffset;
                }
            }
        }
    }
    
    /**
     * Drains every queued key event after each frame. Codes 0, 2 and 53 confirm: they close modes
     * 0, 3, 4 and 6 when flags has bit 0x1 and close mode 1 with result 1. Code 1 closes mode 0
     * when flags has bit 0x4, closes mode 1 with result 2, and is backspace in mode 3. Up and down
     * codes scroll once right away and leave keyAction set so update keeps scrolling.
     */
    private void handleInput() {
        if (GameCanvas.keys == null) {
            return;
        }
        while (GameCanvas.keys.hasEvents) {
            // Cleared per event, so only the direction from the last event stays active.
            this.keyAction = -1;
            final char nextKey = GameCanvas.keys.next();
            switch (GameCanvas.keys.eventType) {
                case 0: {
                    switch (nextKey) {
                        case 0:
                        case 2:
                        case 53: {
                            switch (this.mode) {
                                case 0:
                                case 3:
                                case 4:
                                case 6: {
                                    // A break here leaves the inner switch and reaches running =
                                    // false; a continue goes on to the next event with the dialog
                                    // open.
                                    if ((this.flags & 0x1) == 0x1) {
                                        break;
                                    }
                                    continue;
                                }
                                case 1: {
                                    this.result = 1;
                                    break;
                                }
                                default: {
                                    continue;
                                }
                            }
                            this.running = false;
                            continue;
                        }
                        case 1: {
                            switch (this.mode) {
                                case 0: {
                                    if ((this.flags & 0x4) == 0x4) {
                                        this.running = false;
                                    }
                                    break;
                                }
                                case 1: {
                                    this.result = 2;
                                    this.running = false;
                                    break;
                                }
                                case 3: {
                                    this.backspace();
                                    break;
                                }
                            }
                            continue;
                        }
                        case 5:
                        case 50: {
                            if (this.scrollable) {
                                switch (this.mode) {
                                    case 4:
                                    case 6: {
                                        this.keyAction = 3;
                                        this.scrollByKey();
                                        break;
                                    }
                                    default: {
                                        this.keyAction = 1;
                                        this.scrollUp();
                                        break;
                                    }
                                }
                            }
                            continue;
                        }
                        case 6:
                        case 56: {
                            if (this.scrollable) {
                                switch (this.mode) {
                                    case 4:
                                    case 6: {
                                        this.keyAction = 4;
                                        this.scrollByKey();
                                        break;
                                    }
                                    default: {
                                        this.keyAction = 2;
                                        this.scrollDown();
                                        break;
                                    }
                                }
                            }
                            continue;
                        }
                        case 9: {
                            this.backspace();
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                }
                // An event of type 1 clears keyAction, which stops the repeat in update.
                case 1: {
                    this.keyAction = -1;
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
        // Marks the events as handled once the queue is empty.
        GameCanvas.keys.eventType = -100;
    }
    
    /**
     * Deletes the last typed character; on an empty buffer it closes the dialog instead, so the
     * back key also cancels.
     */
    private void backspace() {
        if (GameCanvas.keys.text.length() > 0) {
            GameCanvas.keys.text.deleteCharAt(GameCanvas.keys.text.length() - 1);
        }
        else {
            this.running = false;
        }
    }
    
    /**
     * Moves text 2 pixels per call until the last line reaches the bottom: 20 lines, 14 visible
     * and a line height of 12 give a limit of 72.
     */
    private void scrollDown() {
        this.textScroll += 2;
        if (this.textScroll >= (this.lines.length - this.visibleLines) * (this.renderer.glyphHeight + this.renderer.spacing)) {
            this.textScroll = (this.lines.length - this.visibleLines) * (this.renderer.glyphHeight + this.renderer.spacing);
        }
    }
    
    /**
     * Moves text back 2 pixels per call, stopping at 0.
     */
    private void scrollUp() {
        this.textScroll -= 2;
        if (this.textScroll < 0) {
            this.textScroll = 0;
        }
    }
    
    /**
     * Runs until input clears running or GameCanvas.running turns false. Key state is cleared
     * before and after so key presses from the screen before, or from this dialog, do not carry
     * over.
     */
    private void loop() {
        GameCanvas.keys.clear();
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        GameCanvas.tickAccum = 0;
        // Input is handled at the end of each pass, after painting. The loop also stops when
        // GameCanvas.running turns false.
        for (this.running = true; this.running && GameCanvas.running; this.handleInput()) {
            GameCanvas.frameRendered = false;
            // Adds the time since the last pass; with 120 ms stored two updates run and 20 ms
            // carry over, and exactly 50 ms waits for the next pass because the test is strict.
            GameCanvas.tickAccum = (int)(GameCanvas.tickAccum + this.canvas.elapsedMillis());
            // run the update in fixed 50 ms steps
            while (GameCanvas.tickAccum > 50 && this.running) {
                GameCanvas.frameRendered = true;
                this.update();
                GameCanvas.tickAccum -= 50;
            }
            // Repaints only when at least one update ran, so passes shorter than a step draw
            // nothing.
            if (GameCanvas.frameRendered) {
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }
            try {
                // The short sleep keeps the loop from spinning between steps.
                Thread.sleep(5L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        GameCanvas.keys.clear();
    }
}
