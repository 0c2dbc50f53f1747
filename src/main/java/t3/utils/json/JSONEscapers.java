package t3.utils.json;

import com.google.common.escape.CharEscaper;
import com.google.common.escape.Escaper;

/**
 * Escapers for writing strings and regular expressions as JSON text.
 */
public final class JSONEscapers {

    /**
     * Escapes the content of a JSON string literal: the double quote, the backslash, control
     * characters and the line and paragraph separators. The result goes between double quotes.
     */
    public static final Escaper STRING_ESCAPER_EXPORT = new StringEscaper(true);

    /**
     * Escapes a string to show it on a single line, without surrounding quotes. Like
     * {@link #STRING_ESCAPER_EXPORT} but double quotes are left as they are.
     * {@link JsonParser#parseJsonString(String)} turns the result back into the original string.
     */
    public static final Escaper STRING_ESCAPER_DISPLAY = new StringEscaper(false);

    /**
     * Escapes the source of a regular expression so it can be written between slashes:
     * a '/' that is not already escaped becomes "\/", and line breaks become "\n" and "\r",
     * which match the same characters.
     */
    public static final Escaper STRING_ESCAPER_REGEX = new Escaper() {
        @Override
        public String escape(String s) {
            StringBuilder buf = new StringBuilder(s.length() + 8);
            // True right after a backslash that escapes the next character; that character is
            // copied, so an escaped slash stays single.
            boolean isEscaped = false;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (isEscaped) {
                    // The backslash is already written
                    buf.append(c == '\n' ? 'n' : c == '\r' ? 'r' : c);
                    isEscaped = false;
                } else if (c == '\\') {
                    buf.append(c);
                    isEscaped = true;
                } else if (c == '/') {
                    // "a/b" becomes "a\/b", "a\/b" stays as it is, and "a\\/b" becomes "a\\\/b".
                    buf.append("\\/");
                } else if (c == '\n') {
                    buf.append("\\n");
                } else if (c == '\r') {
                    buf.append("\\r");
                } else {
                    buf.append(c);
                }
            }
            return buf.toString();
        }
    };

    private JSONEscapers() {
    }

    private static class StringEscaper extends CharEscaper {
        /**
         * False for the display escaper, which leaves double quotes alone.
         */
        private final boolean isEscapeQuote;

        StringEscaper(boolean isEscapeQuote) {
            this.isEscapeQuote = isEscapeQuote;
        }

        @Override
        protected char[] escape(char c) {
            switch (c) {
                case '"':
                    return isEscapeQuote ? new char[] {'\\', '"'} : null;
                case '\\':
                    return new char[] {'\\', '\\'};
                case '\n':
                    return new char[] {'\\', 'n'};
                case '\r':
                    return new char[] {'\\', 'r'};
                case '\t':
                    return new char[] {'\\', 't'};
                case '\b':
                    return new char[] {'\\', 'b'};
                case '\f':
                    return new char[] {'\\', 'f'};
                default:
                    if (c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029')
                        return String.format("\\u%04x", (int) c).toCharArray();
                    // null leaves the character unchanged
                    return null;
            }
        }
    }
}
