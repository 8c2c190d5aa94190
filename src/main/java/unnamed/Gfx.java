/*
 * Parses the sprite table lazily, on the first frame lookup, into arrays of frames indexed by
 * sprite id, and answers size, offset and reference-point queries from them. Every query goes
 * through frame, so whichever method runs first triggers the parse. draw paints only ids marked by
 * load and not yet cleared by release. Colours come from a small table keyed by palette index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Sprites. Their art is missing: each ships as data only (per frame its size, offset and reference points)
// and a loaded frame draws as a blank placeholder, an outlined box of its size.
final class Gfx {
    // "id:frame;frame..." with a frame "w h offsetX offsetY [pointX pointY]..."; "*n" repeats the frame before.
    private static final String[] sprites = {
            "92:80 40 -40 -20", "140:80 40 0 0", "148:48 32 0 0", "182:176 24 0 0", "183:176 220 0 0 40 92",
            "184:176 220 0 0", "193:96 48 0 0", "194:30 20 0 0*6", "198:30 24 0 0", "203:24 24 0 0*2",
            "206:24 24 0 0*3", "207:24 24 0 0*3", "234:20 20 0 0*9", "235:88 6 0 26",
            "236:72 32 44 72 48 100 64 86 88 76 112 84;40 72 132 92 136 96 152 112 160 136 152 160;"
                    + "72 24 60 148 128 164 104 168 80 164 64 152;72 24 44 116 52 128 76 124 100 128 116 120;"
                    + "72 32 44 72;40 72 132 92;72 24 60 148;72 24 44 116",
            "237:12 12 -6 -6*2", "238:8 8 -4 -4*5", "239:16 16 0 0*18", "240:10 12 0 0", "242:7 4 0 0",
            "243:4 7 0 -3", "244:4 7 0 -3", "245:7 4 0 0", "246:48 32 0 0", "247:48 32 0 0", "248:48 32 0 0",
            "249:48 32 0 0"};
    /**
     * paletteIndex[i] is the index whose colour is palette[i]; setColor searches it in order and
     * leaves the colour unchanged for an index not listed.
     */
    private static final short[] paletteIndex = {0, 84, 89, 100, 102, 110, 112, 114, 115, 117};
    private static final int[] palette = {0x000000, 0x3fa34d, 0xe8c547, 0xf28c28, 0x9bd7a0, 0x1e2a3a, 0x8ca0b8,
            0x55687f, 0x2c3b4f, 0x3c5270};
    /**
     * Null until the first lookup; then 256 slots by sprite id, null for ids with no definition.
     */
    private static short[][][] frames;
    /**
     * Ids must lie in 0..255 to index this and frames.
     */
    private static final boolean[] loaded = new boolean[256];

    private static short[] frame(int id, int frame) {
        if (frames == null) {
            frames = new short[256][][];
            for (int s = 0; s < sprites.length; s++) {
                String def = sprites[s];
                int colon = def.indexOf(':');
                // One definition may yield at most 32 frames, repeats included.
                short[][] list = new short[32][];
                int count = 0;
                int start = colon + 1;
                // The test uses <= so the text after the last ';' is still parsed; start then
                // passes the length and ends the loop. For "203:24 24 0 0*2", the single part
                // gives copies 2 of the values {24, 24, 0, 0}.
                while (start <= def.length()) {
                    int end = def.indexOf(';', start);
                    if (end < 0) {
                        end = def.length();
                    }
                    String part = def.substring(start, end);
                    int star = part.indexOf('*');
                    int copies = star < 0 ? 1 : Integer.parseInt(part.substring(star + 1));
                    short[] values = parse(star < 0 ? part : part.substring(0, star));
                    for (int i = 0; i < copies; i++) {
                        // Repeated frames share one array.
                        list[count++] = values;
                    }
                    start = end + 1;
                }
                short[][] result = new short[count][];
                System.arraycopy(list, 0, result, 0, count);
                frames[Integer.parseInt(def.substring(0, colon))] = result;
            }
        }
        // A negative id yields null rather than an index error.
        short[][] sprite = id < 0 ? null : frames[id];
        return sprite == null || frame < 0 || frame >= sprite.length ? null : sprite[frame];
    }

    private static short[] parse(String numbers) {
        // At most 32 numbers per frame, separated by single spaces.
        short[] values = new short[32];
        int count = 0;
        int start = 0;
        while (start < numbers.length()) {
            int end = numbers.indexOf(' ', start);
            if (end < 0) {
                end = numbers.length();
            }
            values[count++] = Short.parseShort(numbers.substring(start, end));
            start = end + 1;
        }
        short[] result = new short[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    static boolean load(Archive archive, int id) {
        // The archive is not used; an id counts as loaded when it has at least one frame.
        loaded[id] = frame(id, 0) != null;
        return loaded[id];
    }

    static void release(int id) {
        if (id >= 0) {
            loaded[id] = false;
        }
    }

    static int frameCount(int id) {
        frame(id, 0);
        // An id with no definition reports one frame.
        return frames[id] == null ? 1 : frames[id].length;
    }

    static void draw(Graphics g, int id, int frame, int x, int y) {
        short[] f = frame(id, frame);
        if (f != null && loaded[id]) {
            setColor(g, 112);
            // The box starts at the position plus the frame offset and spans exactly w by h
            // pixels, because drawRect adds one. Sprite 92 drawn at (100, 50) covers (60, 30) to
            // (139, 69).
            g.drawRect(x + f[2], y + f[3], f[0] - 1, f[1] - 1);
        }
    }

    static int width(int id, int frame) {
        short[] f = frame(id, frame);
        return f == null ? 0 : f[0];
    }

    static int height(int id, int frame) {
        short[] f = frame(id, frame);
        return f == null ? 0 : f[1];
    }

    static void point(int[] out, int id, int frame, int index) {
        short[] f = frame(id, frame);
        // Reference points start after the four size and offset values, two per point. Sprite 183
        // has one point, (40, 92), at index 0; a point that is not defined reads as (0, 0).
        int at = 4 + (index << 1);
        out[0] = f != null && at < f.length ? f[at] : 0;
        out[1] = f != null && at < f.length ? f[at + 1] : 0;
    }

    static void setColor(Graphics g, int index) {
        for (int i = 0; i < paletteIndex.length; i++) {
            if (paletteIndex[i] == index) {
                g.setColor(palette[i]);
                return;
            }
        }
    }

    static Animation newAnimation() {
        return new Animation();
    }

    static void drawAnimation(Graphics g, Animation animation, int x, int y) {
        animation.draw(g, x, y);
    }
}
