/*
 * Loads bundled resources through the class's resource lookup: open returns the raw stream, and
 * lines reads a whole resource, decodes it as UTF-8 and splits it on newlines.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

final class Archive {
    final InputStream open(String name) {
        return getClass().getResourceAsStream(name);
    }

    // Reads a UTF-8 text resource into its lines; null when it is missing.
    final String[] lines(String name) {
        try {
            InputStream in = open(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            // Count starts at 1, so text without a newline is one line and a trailing newline
            // yields a final empty string.
            int count = 1;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    count++;
                }
            }
            String[] lines = new String[count];
            int start = 0;
            for (int i = 0; i < count; i++) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                // A carriage return just before the newline is dropped, so CRLF and LF files give
                // the same lines; an empty line has end equal to start and skips that check.
                lines[i] = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
                start = end + 1;
            }
            return lines;
        } catch (Exception e) {
            return null;
        }
    }
}
