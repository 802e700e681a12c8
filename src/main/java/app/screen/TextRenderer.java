package app.screen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font read from a .pifont file. The glyphs are the device's own; the file, big-endian, holds
 * byte size and byte style (javax.microedition.lcdui.Font constants), byte spacing (pixels between
 * lines) and one int RGB colour for each of the two styles that setStyle selects.
 * Anchors are Graphics anchors; VCENTER is allowed too.
 */
public final class TextRenderer {
    public int glyphHeight;
    public int spacing;

    private Font font;
    private int[] colors = new int[2];
    private int color;

    public static TextRenderer fromData(byte[] data) {
        TextRenderer renderer = new TextRenderer();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int size = in.readByte();
            int style = in.readByte();
            renderer.spacing = in.readByte();
            renderer.colors[0] = in.readInt();
            renderer.colors[1] = in.readInt();
            in.close();
            renderer.font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
        } catch (Exception e) {
            renderer.font = Font.getDefaultFont();
        }
        renderer.glyphHeight = renderer.font.getHeight();
        renderer.setStyle(0);
        return renderer;
    }

    public void setStyle(int style) {
        color = colors[style];
    }

    public int charsWidth(char[] text) {
        return font.charsWidth(text, 0, text.length);
    }

    // One line of text anchored at (x, y)
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        int width = font.stringWidth(text);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= glyphHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= glyphHeight;
        }
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawText(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        drawText(g, text.toCharArray(), x, y, w, h, anchor);
    }

    // Text wrapped to the box (x, y, w, h) and placed in it by the anchor
    public void drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        short[][] lines = wrap(text, w);
        int blockHeight = lines.length * (glyphHeight + spacing) - spacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += h - blockHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - blockHeight;
        }
        drawWrapped(g, text, lines, x, y, w, anchor, 0, lines.length);
    }

    // Draws count lines from first on, one below the other, aligned in the width by the anchor
    public void drawWrapped(Graphics g, char[] text, short[][] lines, int x, int y, int w, int anchor, int first, int count) {
        g.setFont(font);
        g.setColor(color);
        for (int i = first; i < lines.length && i < first + count; i++) {
            int length = lines[i][1] - lines[i][0] + 1;
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX += w - font.charsWidth(text, lines[i][0], length) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lineX += w - font.charsWidth(text, lines[i][0], length);
            }
            g.drawChars(text, lines[i][0], length, lineX, y + (i - first) * (glyphHeight + spacing), Graphics.TOP | Graphics.LEFT);
        }
    }

    // Splits text into lines no wider than width, at line breaks and spaces. Each line is
    // {first, last}, the indexes of its first and last character; an empty line has last < first.
    public short[][] wrap(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length && text[end] != '\n'
                    && (font.charsWidth(text, start, end - start + 1) <= width || end == start)) {
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            int next = end + 1;
            if (end < text.length && text[end] != '\n') {
                if (lastSpace > start) {
                    end = lastSpace;
                    next = lastSpace + 1;
                } else {
                    next = end;
                }
            }
            lines.addElement(new short[]{(short) start, (short) (end - 1)});
            start = next;
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }
}
