/*
 * Lays out, scrolls and draws a vertical list of text entries inside a rectangle. setItems builds
 * a height per entry and passes it to configure, which sets the drawing area, the total height and
 * the starting scrollOffset. handleKey then either moves the selection (mode 0) or scrolls by
 * pixels (mode 1). Most of its paths end in updateVisibleRange, whose firstVisible and lastVisible
 * bound what paint draws. scrollOffset is the absolute y of item 0's top, and item i sits below it
 * by the heights and gaps of all earlier items, so setItems must run before handleKey or paint.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;

import z.playw.pumpetplatform.Mid;

public final class ScrollableList
{
  public GameCanvas host;
  private int style;

  private int areaX, areaY, areaWidth, areaHeight;
  /**
   * Per-item heights; configure reads index 0, so an empty array makes it throw.
   */
  private int[] itemHeights;
  private int contentHeight;
  private int itemGap;
  /**
   * Indices into GameCanvas.langStrings, one per item; paint shows the entry just past each hidden
   * edge, and when non-null configure reserves 12 extra pixels above and below for that text.
   */
  private short[] icons;

  /**
   * Mode 0 moves the selection row by row; mode 1 scrolls 2 pixels per key and shows no highlight.
   */
  private int mode;

  /**
   * Last key given to handleKey: 0 moves toward higher indices, 1 toward lower.
   */
  public int direction;

  private boolean highlights;
  public int selected;

  private int firstVisible;
  private int lastVisible;
  public int scrollOffset;
  private boolean autoCenter;
  private short[] labelIndices;

  public ScrollableList(GameCanvas host, int style, int itemHeight,
                        boolean autoCenter, int mode, short[] icons)
  {
    this.host = null;
    this.direction = -1;
    this.scrollOffset = -1;
    this.autoCenter = true;
    this.labelIndices = null;

    this.host = host;
    this.style = style;
    this.icons = icons;
    // The argument named itemHeight is kept as itemGap, the spacing added between neighbouring
    // items; real heights come from setItems.
    this.itemGap = itemHeight;
    this.mode = mode;

    this.highlights = true;
    if (this.mode == 1)
      this.highlights = false;

    this.selected = 0;
    this.firstVisible = 0;
    this.scrollOffset = -1;
    this.areaX = 0;
    this.areaY = 0;
    this.areaWidth = 0;
    this.areaHeight = 0;
    this.itemHeights = null;
    this.contentHeight = 0;

    this.autoCenter = autoCenter;
  }

  /**
   * Walks the items from scrollOffset: firstVisible is the first item whose bottom lies below
   * areaY, and lastVisible is the item before the first one whose top reaches the area's bottom
   * edge.
   */
  private void updateVisibleRange()
  {
    this.firstVisible = -1;
    this.lastVisible = (this.itemHeights.length - 1);

    int scrollYRel = this.scrollOffset;
    for (int i = 0; i < this.itemHeights.length; i++) {
      if ((this.firstVisible == -1) && (
        scrollYRel + this.itemHeights[i] > this.areaY)) {
        this.firstVisible = i;
      }

      // If no item starts below the area, the loop ends without breaking and lastVisible stays at
      // the final index.
      if (scrollYRel >= this.areaY + this.areaHeight) {
        this.lastVisible = (i - 1);
        break;
      }
      scrollYRel += this.itemHeights[i] + this.itemGap;
    }
  }

  /**
   * Sums items 0..item plus the gaps between them; for heights 20 and gap 4, heightUpTo(1, false)
   * is 44, heightUpTo(1, true) is 48, and an item of -1 gives 0.
   */
  private int heightUpTo(int item, boolean includeFinalSpacing)
  {
    int height = 0;
    for (int i = 0; (i <= item) && (i < this.itemHeights.length); i++) {
      height += this.itemHeights[i];

      // Never adds a gap after the list's final item, and adds one after item only when
      // includeFinalSpacing is set.
      if ((i >= this.itemHeights.length - 1) || ((i >= item) && (!includeFinalSpacing)))
      {
        continue;
      }
      height += this.itemGap;
    }

    return height;
  }

  public final void handleKey(int dir)
  {
    this.direction = dir;

    if (this.mode == 0) {
      if (this.direction == 0) {
        if (this.selected < this.itemHeights.length - 1) {
          this.selected += 1;
        }

        // When the list overflows and the selection reaches the last visible row, lastVisible
        // grows by one so the next row is scrolled in.
        if ((this.contentHeight > this.areaHeight) && (this.selected >= this.lastVisible))
        {
          this.lastVisible = (this.selected + 1);
          if (this.lastVisible > this.itemHeights.length - 1) {
            this.lastVisible = (this.itemHeights.length - 1);
          }
        }
        else if ((this.selected < this.lastVisible - 1) || (this.scrollOffset + heightUpTo(this.lastVisible, false) <= this.areaY + this.areaHeight))
        {
          // nothing to scroll; the visible range is left as it is
          return;
        }

        // Aligns lastVisible's bottom with the area's bottom: with areaY 10, height 100 and a
        // lastVisible bottom of 140, scrollOffset becomes -30.
        this.scrollOffset = (this.areaY + this.areaHeight - heightUpTo(this.lastVisible, false));
        int aboveSelected = heightUpTo(this.selected - 1, true);
        // If that alignment pushed the selected item's top above the area, its top is pinned to
        // areaY instead.
        if (this.scrollOffset + aboveSelected < this.areaY) {
          this.scrollOffset = (this.areaY - aboveSelected);
        }

        if (this.scrollOffset > this.areaY)
          this.scrollOffset = this.areaY;
      }
      else if (this.direction == 1) {
        if (this.selected > 0) {
          this.selected -= 1;
        }

        // Mirror of the downward case: reaching the first visible row lets firstVisible drop by
        // one, stopping at 0.
        if ((this.contentHeight > this.areaHeight) && (this.selected <= this.firstVisible))
        {
          this.firstVisible = (this.selected - 1);
          if (this.firstVisible < 0) {
            this.firstVisible = 0;
          }
        }
        else if ((this.selected != this.firstVisible + 1) || (this.scrollOffset + heightUpTo(this.firstVisible - 1, false) >= this.areaY))
        {
          // nothing to scroll; the visible range is left as it is
          return;
        }

        // Puts firstVisible's top exactly at areaY, then keeps the selected item's bottom inside
        // the area.
        this.scrollOffset = (this.areaY - heightUpTo(this.firstVisible - 1, true));
        int throughSelected = heightUpTo(this.selected, false);
        if (this.scrollOffset + throughSelected > this.areaY + this.areaHeight) {
          this.scrollOffset = (this.areaY + this.areaHeight - throughSelected);
        }

        // Prevents blank space below the last item when scrolling up.
        if (this.scrollOffset + this.contentHeight < this.areaY + this.areaHeight)
          this.scrollOffset = (this.areaY + this.areaHeight - this.contentHeight);
      }

    }
    else if ((this.mode == 1) && 
      (this.contentHeight > this.areaHeight)) {
      if (this.direction == 0) {
        this.scrollOffset -= 2;
        if (this.scrollOffset + this.contentHeight < this.areaY + this.areaHeight)
          this.scrollOffset = (this.areaY + this.areaHeight - this.contentHeight);
      }
      else if (this.direction == 1) {
        this.scrollOffset += 2;
        if (this.scrollOffset > this.areaY)
          this.scrollOffset = this.areaY;
      }
    }

    // The early returns in mode 0 skip this, leaving the visible range unchanged.
    updateVisibleRange();
  }

  public final void paint(Graphics g)
  {
    int y = this.scrollOffset;
    // Starts at scrollOffset and steps past every hidden item to find firstVisible's y.
    for (int i = 0; i < this.firstVisible; i++) {
      y += this.itemHeights[i] + this.itemGap;
    }
    for (int i = this.firstVisible; i <= this.lastVisible; i++) {
      // Each entry is clipped to the area so partly visible rows are cut at its edges.
      g.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
      paintEntry(g, i, y, this.highlights && i == this.selected);

      y += this.itemHeights[i] + this.itemGap;
    }
    // Widens the clip to the full canvas width and 220 pixels of height so the markers outside the
    // area can be drawn.
    g.setClip(0, 0, GameCanvas.canvasWidth, 220);

    if (this.firstVisible > 0) {
      GameCanvas.drawHorizontalLines(g, this.areaX + (this.areaWidth >> 1), this.areaY - 8 + 2, 4, true, -16777216);

      if ((this.icons != null) && (this.firstVisible > 0)) {
        // Shows the label of the item just above the first visible one, inside the 12 pixels
        // configure reserves.
        GameCanvas.font.drawString(g, GameCanvas.langStrings[this.icons[(this.firstVisible - 1)]], this.areaX + (this.areaWidth >> 1), this.areaY - 8 - 6, 3);
      }

    }

    if (this.lastVisible < this.itemHeights.length - 1) {
      // Same marker below the area when later items are hidden, with the next item's label under
      // it.
      GameCanvas.drawHorizontalLines(g, this.areaX + (this.areaWidth >> 1), this.areaY + this.areaHeight + 2, 4, false, -16777216);

      if ((this.icons != null) && (this.lastVisible < this.icons.length - 1)) {
        GameCanvas.font.drawString(g, GameCanvas.langStrings[this.icons[(this.lastVisible + 1)]], this.areaX + (this.areaWidth >> 1), this.areaY + this.areaHeight + 8 + 6, 3);
      }

    }

    g.setColor(-16777216);
  }

  private void paintEntry(Graphics g, int item, int y, boolean active)
  {
    // Only style 0 draws anything; any other style paints no entries.
    switch (this.style) {
    case 0:
      drawLabel(g, item, y, active);
    }
  }

  private void drawLabel(Graphics g, int i, int y, boolean active)
  {
    // Screen 3 takes its text from Mid.labelNames; screen 7 appends the 1-based item number.
    String label = GameCanvas.menuScreen == 3 ? Mid.labelNames[this.labelIndices[i]] : GameCanvas.menuScreen == 7 ? GameCanvas.langStrings[this.labelIndices[i]] + " " + (i + 1) : GameCanvas.langStrings[this.labelIndices[i]];

    if (active) {
      // The highlight is drawn first so the label is painted on top of it.
      drawTooltip(g, label, y - 1);
    }

    GameCanvas.font.setStyle(1);
    // Screens 0, 7 and 8 place text at x=10, others at x=88, matching where drawTooltip puts the
    // highlight.
    if ((GameCanvas.menuScreen == 0) || (GameCanvas.menuScreen == 7) || (GameCanvas.menuScreen == 8))
    {
      GameCanvas.font.drawString(g, label, 10, y, 20);
    } else {
      GameCanvas.font.drawString(g, label, 88, y, 17);
    }
  }

  private static void drawTooltip(Graphics g, String msg, int y)
  {
    // The tooltip is the text width plus 60, centered on x=88. For screens 0, 7 and 8 it starts
    // off-screen at x=-10.
    int width = GameCanvas.font.charsWidth(msg.toCharArray()) + 60;
    int x = 88 - (width >> 1);

    if ((GameCanvas.menuScreen == 0) || (GameCanvas.menuScreen == 7) || (GameCanvas.menuScreen == 8))
    {
      x = -10;
    }
    // A centered tooltip wider than the canvas shrinks to the canvas width minus half a sprite
    // frame and is re-centered; a left-placed one is rebuilt as text width plus 30 plus half a
    // frame.
    if (width > GameCanvas.canvasWidth) {
      if (x != -10) {
        width = GameCanvas.canvasWidth - (GameWorld.tileSprite.frameWidth(1) >> 1);
        x = 88 - (width >> 1);
      } else {
        width = GameCanvas.font.charsWidth(msg.toCharArray()) + 30 + (GameWorld.tileSprite.frameWidth(1) >> 1);
      }

    }

    g.setColor(18042);
    // The first rectangle is 1 pixel larger on every side, so after the fill it shows as a border.
    g.fillRoundRect(x - 1, y + 2 - 1, width + 2, GameCanvas.font.glyphHeight + 2, 10, 10);

    g.setColor(11260927);
    g.fillRoundRect(x, y + 2, width, GameCanvas.font.glyphHeight, 10, 10);

    // The sprite frame is drawn at the right end only when it still fits on the canvas.
    if (width + (GameWorld.tileSprite.frameWidth(1) >> 1) < GameCanvas.canvasWidth)
      GameWorld.tileSprite.draw(g, 1, x + width + 4 - GameWorld.tileSprite.frameWidth(1), y + 2 - 2, (byte) 0);
  }

  private void configure(int[] pos, short[] lbl, int[] h, int sel, int scrollYRel)
  {
    this.areaX = pos[0];
    // pos holds x, y, width and height; the area is inset 8 pixels at top and bottom.
    this.areaY = (pos[1] + 8);
    this.areaWidth = pos[2];
    this.areaHeight = (pos[3] - 16);

    if (this.icons != null) {
      this.areaY += 12;
      this.areaHeight -= 24;
    }

    this.labelIndices = lbl;

    this.itemHeights = h;
    setSelected(sel);

    this.firstVisible = 0;
    this.scrollOffset = scrollYRel;

    // With true, no gap is added after the last item, so this is the exact full height.
    this.contentHeight = heightUpTo(this.itemHeights.length - 1, true);

    boolean allItemsSameHeight = true;
    int itemHeight = this.itemHeights[0];
    int j = 1;

    while ((j < this.itemHeights.length) && (allItemsSameHeight)) {
      if (itemHeight != this.itemHeights[j]) {
        allItemsSameHeight = false;
      }
      j++;
    }

    if (this.contentHeight <= this.areaHeight) {
      // Parsed as (areaHeight - contentHeight) >> 1: content of 60 in an area of 100 starts 20
      // pixels below areaY.
      this.scrollOffset = (this.areaY + (this.areaHeight - this.contentHeight >> 1));
    } else {
      if ((this.autoCenter) && (allItemsSameHeight)) {
        // shrink the area to a whole number of items and center it
        int itemsPerPage = this.areaHeight / (this.itemHeights[0] + this.itemGap);
        int itemsHeight = itemsPerPage * (this.itemHeights[0] + this.itemGap);

        if (itemsHeight + this.itemHeights[0] <= this.areaHeight) {
          itemsHeight += this.itemHeights[0];
        }
        else {
          itemsHeight -= this.itemGap;
        }
        this.areaY += (this.areaHeight - itemsHeight >> 1);
        this.areaHeight = itemsHeight;
      }

      if (this.scrollOffset == -1) {
        // A scrollOffset of -1 puts item 0's top at areaY, because heightUpTo(-1, true) is 0.
        this.scrollOffset = (this.areaY - heightUpTo(this.firstVisible - 1, true));
      }

    }

    updateVisibleRange();
  }

  /**
   * Gives every entry the same height h and keeps the caller's selection and scrollOffset.
   */
  public final void setItems(int[] pos, short[] entries, int h, int sel, int scrollYRel)
  {
    int[] heights = new int[entries.length];
    for (int i = 0; i < heights.length; i++) {
      heights[i] = h;
    }

    configure(pos, entries, heights, sel, scrollYRel);
  }

  public final void setItems(int[] pos, short[] entries, int h)
  {
    int[] heights = new int[entries.length];
    for (int i = 0; i < heights.length; i++) {
      heights[i] = h;
    }

    // Starts at item 0 with scrollOffset -1, so configure chooses the starting position.
    configure(pos, entries, heights, 0, -1);
  }

  public final void setSelected(int sel)
  {
    this.selected = sel;
    // For a nonzero index, one up and one down key run through handleKey; between them they leave
    // selected at sel.
    if (this.selected != 0) {
      handleKey(1);
      handleKey(0);
    }
  }
}
