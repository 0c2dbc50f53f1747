package t3.utils;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Static helpers for strings. Unless noted otherwise, a null input gives a null result.
 */
public final class StringHelpers {

    private StringHelpers() {
    }

    /**
     * Returns the word with an "s" appended unless <tt>n</tt> is 1. The count itself is not
     * included, so <tt>n + pluralise(" document", n)</tt> gives "1 document" or "3 documents".
     */
    public static String pluralise(String word, int n) {
        return n == 1 ? word : word + "s";
    }

    /**
     * Returns null for null, otherwise the object's <tt>toString()</tt>.
     */
    public static String nullOrToString(Object obj) {
        return obj == null ? null : obj.toString();
    }

    /**
     * Reads a decimal number such as "5", "-3", "5.0" or "1.0E10". A whole number that fits a
     * long comes back as a {@link Long}, any other number as a {@link Double}. Returns null when
     * the text is null or not a number.
     */
    public static Number parseNumber(String s) {
        if (s == null) {
            return null;
        }
        BigDecimal value;
        try {
            value = new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        try {
            return value.longValueExact();
        } catch (ArithmeticException e) {
            return value.doubleValue();
        }
    }

    /**
     * Removes the whitespace at the start of the string.
     */
    public static String trimLeft(String s) {
        return s == null ? null : CharMatcher.whitespace().trimLeadingFrom(s);
    }

    /**
     * Removes the whitespace at the end of the string.
     */
    public static String trimRight(String s) {
        return s == null ? null : CharMatcher.whitespace().trimTrailingFrom(s);
    }

    /**
     * Removes all line feeds and carriage returns at the end of the string, e.g. the line break
     * the shell prints after a value.
     */
    public static String trimNewLineAtEnd(String s) {
        return s == null ? null : CharMatcher.anyOf("\r\n").trimTrailingFrom(s);
    }

    /**
     * Replaces every "\r\n" with "\n".
     */
    public static String convertAllCarridgeReturnLineFeedsToLineFeeds(String s) {
        return s == null ? null : s.replace("\r\n", "\n");
    }

    /**
     * Strips one pair of surrounding quotes, single or double, when the string starts and ends
     * with the same quote character. Any other string is returned as it is.
     */
    public static String removeQuotes(String s) {
        if (s != null && s.length() >= 2) {
            char first = s.charAt(0);
            if ((first == '"' || first == '\'') && s.charAt(s.length() - 1) == first) {
                return s.substring(1, s.length() - 1);
            }
        }
        return s;
    }

    /**
     * Removes every whitespace character, wherever it is in the string.
     */
    public static String removeWhitespace(String s) {
        return s == null ? null : CharMatcher.whitespace().removeFrom(s);
    }

    /**
     * Joins the lines with "\n". No line break is added after the last line.
     */
    public static String toText(List<String> lines) {
        return lines == null ? null : Joiner.on('\n').join(lines);
    }

    /**
     * Encodes the string with the <tt>from</tt> charset and decodes the bytes with the
     * <tt>to</tt> charset, i.e. <tt>new String(s.getBytes(from), to)</tt>.
     */
    public static String convertCharset(String s, Charset from, Charset to) {
        return s == null ? null : new String(s.getBytes(from), to);
    }

    /**
     * Returns the number of lines in the text: the number of "\n", plus one for a last line
     * that has no line break. Null and the empty string have 0 lines.
     */
    public static int countLines(String s) {
        if (s == null || s.isEmpty()) {
            return 0;
        }
        int count = CharMatcher.is('\n').countIn(s);
        return s.endsWith("\n") ? count : count + 1;
    }
}
