/*
 * Growable character buffer: texts are copied into it and wrap reads its array directly. Only the
 * first length chars are valid, and the array may be longer.
 */
package unnamed;

final class TextBuffer {
    char[] chars = new char[32];
    public int length;

    final void setLength(int len) {
        if (len > chars.length) {
            // Grows to len + 32 and copies only the used chars. Shrinking never reallocates.
            char[] grown = new char[len + 32];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
        length = len;
    }

    final void append(char c) {
        int at = length;
        setLength(at + 1);
        chars[at] = c;
    }

    final void append(String s) {
        for (int i = 0; i < s.length(); i++) {
            append(s.charAt(i));
        }
    }

    final void append(TextBuffer other) {
        for (int i = 0; i < other.length; i++) {
            append(other.chars[i]);
        }
    }

    public final String toString() {
        return new String(chars, 0, length);
    }
}
