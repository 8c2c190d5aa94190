/*
 * setLanguage loads one language's lines into a static table, and text copies lines from it into
 * buffers the caller supplies, so setLanguage must run before text. languageName reads a language
 * file on each call and leaves the current language as it is. wrap splits a buffer into line
 * ranges for drawing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// The texts of the chosen language: /lang<n>.txt, one text a line, the line (from 0) being its id.
final class TextStore {
    static final int LANGUAGES = 2;
    static Archive archive = new Archive();
    static Image icon;
    private static String[] texts;

    private static String[] read(int lang) {
        return archive.lines("/lang" + lang + ".txt");
    }

    static TextBuffer text(int id, TextBuffer buf) {
        return copy(texts, id, buf);
    }

    private static TextBuffer copy(String[] lines, int id, TextBuffer buf) {
        // A null buffer gets a fresh one; a given buffer is reused and its old content dropped.
        if (buf == null) {
            buf = new TextBuffer();
        }
        buf.setLength(0);
        // An id out of range leaves the buffer empty.
        if (id >= 0 && id < lines.length) {
            buf.append(lines[id]);
        }
        return buf;
    }

    static TextBuffer languageName(int lang, int id, TextBuffer buf) {
        return copy(read(lang), id, buf);
    }

    static void setLanguage(int lang) {
        texts = read(lang);
    }

    static void loadIcon(String name) {
        icon = null;
        try {
            if (name != null) {
                icon = Image.createImage(name);
            }
        } catch (Exception e) {}
    }

    // Breaks the text into lines no wider than width, and at each breakChar; returns start and end of each line.
    static short[] wrap(TextBuffer text, Font font, int width, short breakChar) {
        if (font == null) {
            // Without a font, widths are measured in the small plain system font.
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        char[] chars = text.chars;
        short[] lines = new short[8];
        int count = 0;
        int start = 0;
        while (start < text.length) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length && chars[end] != breakChar) {
                if (chars[end] == ' ') {
                    lastSpace = end;
                }
                // A line breaks when adding the next char would pass the width. It falls back to
                // the last space after its start, and keeps at least one char so a narrow width
                // still advances.
                if (font.charsWidth(chars, start, end - start + 1) > width && end > start) {
                    if (lastSpace > start) {
                        end = lastSpace;
                    }
                    break;
                }
                end++;
            }
            if (count + 2 > lines.length) {
                short[] grown = new short[lines.length << 1];
                System.arraycopy(lines, 0, grown, 0, count);
                lines = grown;
            }
            // Pairs of start and exclusive end, stored as shorts.
            lines[count++] = (short) start;
            lines[count++] = (short) end;
            // A space or break char at the break is skipped. For "ab cd" where "ab c" is too wide,
            // the first line is 0..2 and the next starts at 3.
            start = end < text.length && (chars[end] == ' ' || chars[end] == breakChar) ? end + 1 : end;
        }
        short[] result = new short[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }
}
