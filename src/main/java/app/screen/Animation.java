package app.screen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet read from an .aej file. The file, big-endian as DataInputStream reads it:
 * <pre>
 * int    length of the PNG that follows, then the PNG: the sheet image
 * byte   number of sequences
 * per sequence:
 *   short  number of frames; per frame short x, y, w, h (its region of the sheet) and
 *          short ox, oy (the point of the frame drawn at the given position)
 *   short  number of animations; per animation short number of steps, then per step
 *          short frame, short time (tens of ms)
 * </pre>
 * setSequence picks the sequence whose frames and animations are drawn. frameTable holds each
 * animation's play time in tens of ms. A flipped frame is mirrored in place.
 */
public final class Animation {
    public int frameCount;
    public int[] frameTable;

    private Image sheet;
    private short[][][] frames;
    private short[][][] animations;
    private int sequence;

    // The callers also pass a size and a flag that this format has no use for.
    public Animation(byte[] data, int size, boolean flag) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            sheet = Image.createImage(png, 0, png.length);
            int sequences = in.readByte();
            frames = new short[sequences][][];
            animations = new short[sequences][][];
            for (int s = 0; s < sequences; s++) {
                frames[s] = new short[in.readShort()][6];
                for (int f = 0; f < frames[s].length; f++) {
                    for (int k = 0; k < 6; k++) {
                        frames[s][f][k] = in.readShort();
                    }
                }
                animations[s] = new short[in.readShort()][];
                for (int a = 0; a < animations[s].length; a++) {
                    animations[s][a] = new short[in.readShort() * 2];
                    for (int k = 0; k < animations[s][a].length; k++) {
                        animations[s][a][k] = in.readShort();
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setSequence(0);
    }

    public void setSequence(int index) {
        sequence = index;
        frameCount = frames[index].length;
        frameTable = new int[animations[index].length];
        for (int a = 0; a < frameTable.length; a++) {
            for (int k = 1; k < animations[index][a].length; k += 2) {
                frameTable[a] += animations[index][a][k];
            }
        }
    }

    public int frameWidth(int frame) {
        return frames[sequence][frame][2];
    }

    public int frameHeight(int frame) {
        return frames[sequence][frame][3];
    }

    // A still frame
    public void draw(Graphics g, int frame, int x, int y, byte flip) {
        short[] f = frames[sequence][frame];
        g.drawRegion(sheet, f[0], f[1], f[2], f[3], flip != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                x - f[4], y - f[5], Graphics.TOP | Graphics.LEFT);
    }

    // The frame of an animation shown at the given time (ms), looping
    public void draw(Graphics g, int anim, long time, int x, int y, byte flip) {
        draw(g, anim, time, x, y, flip, true);
    }

    public void draw(Graphics g, int anim, long time, int x, int y, boolean loop) {
        draw(g, anim, time, x, y, (byte) 0, loop);
    }

    // Without loop the animation holds its last frame once its time has passed
    public void draw(Graphics g, int anim, long time, int x, int y, byte flip, boolean loop) {
        short[] steps = animations[sequence][anim];
        long total = frameTable[anim] * 10L;
        if (total > 0) {
            if (loop) {
                time %= total;
            } else if (time >= total) {
                time = total - 1;
            }
        }
        int k = 0;
        while (k + 2 < steps.length && time >= steps[k + 1] * 10L) {
            time -= steps[k + 1] * 10L;
            k += 2;
        }
        draw(g, steps[k], x, y, flip);
    }
}
