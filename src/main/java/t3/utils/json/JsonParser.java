package t3.utils.json;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Tokenizer for JSON and Mongo shell text. It keeps a cursor in {@link #jsonText} together with
 * the current line, and has parsers for single values such as strings, numbers, dates, regular
 * expressions and functions. Subclasses build whole documents on top of it.
 * <p>
 * The value parsers expect {@link #offset} to point at the first character of the value and
 * leave it just after the value. On a syntax error they throw a {@link JsonParseException}.
 * When the error is that the text ended too early, {@link #offset} is left at the end of the text.
 */
public class JsonParser {
    /**
     * The characters treated as whitespace.
     */
    protected static final String WHITE_SPACE = " \t\n\r\f\u000B\u00A0\u2028\u2029\uFEFF";

    /**
     * Flag letters after the closing '/' of a regular expression and their Pattern flags.
     */
    private static final String REGEX_FLAG_LETTERS = "cdimstux";
    private static final int[] REGEX_FLAGS = {Pattern.CANON_EQ, Pattern.UNIX_LINES, Pattern.CASE_INSENSITIVE,
        Pattern.MULTILINE, Pattern.DOTALL, Pattern.LITERAL, Pattern.UNICODE_CASE, Pattern.COMMENTS};

    /**
     * Characters after which a '/' in JavaScript code starts a regular expression rather than a
     * division.
     */
    private static final String REGEX_PRECEDERS = "(,=:[!&|?{};+-*%<>~^";

    /**
     * Parses ISO 8601 dates with or without time, fraction and offset. Text without an offset is
     * read as UTC.
     */
    private static final DateTimeFormatter ISO_DATE_PARSER = ISODateTimeFormat.dateTimeParser().withZoneUTC();

    /**
     * The text being parsed.
     */
    protected String jsonText = "";

    /**
     * The index of the current character in {@link #jsonText}. -1 means one before the start,
     * and any value from the length of the text on means the end of the input.
     */
    protected int offset = -1;

    /**
     * The 0-based line of {@link #offset}.
     */
    protected int currLine;

    /**
     * The index of the first character of the current line.
     */
    protected int currLineOffset;

    /**
     * The quote character of the string being read, 0 when not inside a string.
     */
    protected char isInsideString;

    /**
     * True while a line comment is being skipped.
     */
    protected boolean isInsideLineComment;

    /**
     * True while a block comment is being skipped.
     */
    protected boolean isInsideBlockComment;

    /**
     * When true, "//" and "/*" comments count as whitespace.
     */
    protected boolean isDetectComments;

    /**
     * One argument of a function-like value such as BinData(0, "...").
     */
    public static class ParsedArgument {
        /**
         * The argument text, unescaped if it was quoted.
         */
        public String value;
        /**
         * True if the argument was a quoted string.
         */
        public boolean isString;
    }

    /**
     * Creates a parser with an empty text.
     */
    public JsonParser() {
    }

    /**
     * @return true if {@link #offset} is at or past the end of the text. One before the start is
     * not the end.
     */
    protected boolean isEOF() {
        return offset >= jsonText.length();
    }

    /**
     * Moves one character right, counting lines when stepping past a newline.
     */
    protected void moveRight() {
        if (offset >= 0 && offset < jsonText.length() && jsonText.charAt(offset) == '\n') {
            currLine++;
            currLineOffset = offset + 1;
        }
        offset++;
    }

    /**
     * Moves <tt>n</tt> characters right, counting lines.
     *
     * @param n the number of characters
     */
    protected void moveForward(int n) {
        for (int i = 0; i < n; i++)
            moveRight();
    }

    /**
     * Stays put if the current character is not whitespace, otherwise moves to the next
     * non-whitespace character or to the end. Comments are skipped too when
     * {@link #isDetectComments} is set.
     */
    protected void moveToNextNonWhiteSpace() {
        if (offset < 0)
            moveRight();
        while (!isEOF()) {
            char c = jsonText.charAt(offset);
            if (WHITE_SPACE.indexOf(c) >= 0)
                moveRight();
            else if (isDetectComments && isCommentStart())
                skipComment();
            else
                return;
        }
    }

    /**
     * @return the characters treated as whitespace
     */
    protected String getWhiteSpace() {
        return WHITE_SPACE;
    }

    /**
     * Moves right until the current character is one of <tt>chars</tt> or the end is reached.
     *
     * @param chars the characters to stop at
     */
    protected void moveToNextCharIn(String chars) {
        while (!isEOF() && chars.indexOf(jsonText.charAt(offset)) < 0)
            moveRight();
    }

    /**
     * @param c a character
     * @return true if <tt>c</tt> can start a number: a digit, a sign or a decimal point
     */
    protected boolean isNumeric(char c) {
        return (c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.';
    }

    /**
     * Parses a string in double or single quotes and undoes its escapes.
     *
     * @return the string value
     * @throws JsonParseException if the string is not terminated or has a bad escape
     */
    protected String parseString() throws JsonParseException {
        char quote = jsonText.charAt(offset);
        isInsideString = quote;
        moveRight();
        String s = readStringContent(quote);
        isInsideString = 0;
        return s;
    }

    /**
     * Reads the given text as the content of a JSON string literal, without the quotes, and
     * undoes its escapes. This reverses {@link JSONEscapers#STRING_ESCAPER_DISPLAY}.
     *
     * @param text the escaped text
     * @return the unescaped string, null if <tt>text</tt> is null
     * @throws JsonParseException if the text has a bad escape
     */
    public String parseJsonString(String text) throws JsonParseException {
        if (text == null)
            return null;
        jsonText = text;
        offset = 0;
        currLine = 0;
        currLineOffset = 0;
        return readStringContent((char) 0);
    }

    /**
     * Reads characters up to the closing <tt>quote</tt>, or up to the end when <tt>quote</tt> is 0,
     * and undoes escapes. On return the closing quote is consumed.
     */
    private String readStringContent(char quote) throws JsonParseException {
        int start = offset - (quote == 0 ? 0 : 1);
        int startLine = currLine;
        int startLineOffset = currLineOffset;
        StringBuilder buf = new StringBuilder();
        while (!isEOF()) {
            char c = jsonText.charAt(offset);
            if (c == quote) {
                moveRight();
                return buf.toString();
            }
            if (c == '\\') {
                int escPos = offset;
                moveRight();
                if (isEOF())
                    throw new JsonParseException("Unterminated escape sequence", escPos, currLine + 1, escPos - currLineOffset + 1);
                c = jsonText.charAt(offset);
                switch (c) {
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'v': c = '\u000B'; break;
                    case '0': c = '\0'; break;
                    case 'u':
                        if (offset + 4 >= jsonText.length()) {
                            // The text ends inside the escape
                            moveForward(jsonText.length() - offset);
                            throw new JsonParseException("Unterminated escape sequence", escPos, currLine + 1, escPos - currLineOffset + 1);
                        }
                        int code = 0;
                        for (int i = 1; i <= 4; i++) {
                            int digit = Character.digit(jsonText.charAt(offset + i), 16);
                            if (digit < 0)
                                throw new JsonParseException("Invalid unicode escape", escPos, currLine + 1, escPos - currLineOffset + 1);
                            code = code * 16 + digit;
                        }
                        c = (char) code;
                        offset += 4;
                        break;
                    default:
                        // Quotes, backslash, slash and any other character stand for themselves
                        break;
                }
            }
            buf.append(c);
            moveRight();
        }
        if (quote == 0)
            return buf.toString();
        throw new JsonParseException("Unterminated string", start, startLine + 1, start - startLineOffset + 1);
    }

    /**
     * Parses a key, quoted or not, and the ':' that follows it.
     *
     * @return the key, "" if the text ended before a key or for the quoted empty key
     * @throws JsonParseException if there is no valid key or no ':' after it
     */
    protected String parseKey() throws JsonParseException {
        moveToNextNonWhiteSpace();
        if (isEOF())
            return "";
        int start = offset;
        int startLine = currLine;
        int startLineOffset = currLineOffset;
        char c = jsonText.charAt(offset);
        String key;
        if (c == '"' || c == '\'') {
            key = parseString();
        } else {
            // An unquoted key runs up to whitespace or a separator
            while (!isEOF() && WHITE_SPACE.indexOf(jsonText.charAt(offset)) < 0
                    && ":,{}[]()\"'/".indexOf(jsonText.charAt(offset)) < 0)
                moveRight();
            key = jsonText.substring(start, offset);
            if (key.isEmpty())
                throw new JsonParseException("Expecting a key", start, startLine + 1, start - startLineOffset + 1);
        }
        moveToNextNonWhiteSpace();
        if (isEOF() || jsonText.charAt(offset) != ':')
            throw new JsonParseException("Expecting ':' after key", offset, currLine + 1, offset - currLineOffset + 1);
        moveRight();
        return key;
    }

    /**
     * Parses a number with optional sign, decimals and exponent.
     *
     * @return an Integer or Long for an integral number that fits, otherwise a Double
     * @throws JsonParseException if the text is not a number
     */
    protected Object parseNumber() throws JsonParseException {
        int start = offset;
        int len = jsonText.length();
        int i = offset;
        if (i < len && (jsonText.charAt(i) == '-' || jsonText.charAt(i) == '+'))
            i++;
        int digits = 0;
        boolean isIntegral = true;
        for (; i < len && Character.isDigit(jsonText.charAt(i)); i++)
            digits++;
        if (i < len && jsonText.charAt(i) == '.') {
            isIntegral = false;
            for (i++; i < len && Character.isDigit(jsonText.charAt(i)); i++)
                digits++;
        }
        boolean isValid = digits > 0;
        if (isValid && i < len && (jsonText.charAt(i) == 'e' || jsonText.charAt(i) == 'E')) {
            isIntegral = false;
            i++;
            if (i < len && (jsonText.charAt(i) == '-' || jsonText.charAt(i) == '+'))
                i++;
            int expStart = i;
            while (i < len && Character.isDigit(jsonText.charAt(i)))
                i++;
            isValid = i > expStart;
        }
        // A number holds no newline, so the line is unchanged
        offset = i;
        if (!isValid)
            throw new JsonParseException("Invalid number", start, currLine + 1, start - currLineOffset + 1);
        String s = jsonText.substring(start, i);
        if (isIntegral) {
            try {
                return Integer.valueOf(s);
            } catch (NumberFormatException e) {
                // too large for an int
            }
            try {
                return Long.valueOf(s);
            } catch (NumberFormatException e) {
                // too large for a long
            }
        }
        return Double.valueOf(s);
    }

    /**
     * Parses NumberInt(5) or NumberInt("5"). NumberInt() gives 0.
     *
     * @return the value
     * @throws JsonParseException if the syntax or the number is invalid
     */
    protected Integer parseNumberInt() throws JsonParseException {
        int start = offset;
        int startLine = currLine;
        int startLineOffset = currLineOffset;
        String arg = parseSingleArgument("NumberInt");
        try {
            return arg.isEmpty() ? 0 : Integer.valueOf(arg);
        } catch (NumberFormatException e) {
            throw new JsonParseException("Invalid NumberInt", start, startLine + 1, start - startLineOffset + 1);
        }
    }

    /**
     * Parses NumberLong(5) or NumberLong("5"). NumberLong() gives 0.
     *
     * @return the value
     * @throws JsonParseException if the syntax or the number is invalid
     */
    protected Long parseNumberLong() throws JsonParseException {
        int start = offset;
        int startLine = currLine;
        int startLineOffset = currLineOffset;
        String arg = parseSingleArgument("NumberLong");
        try {
            return arg.isEmpty() ? 0L : Long.valueOf(arg);
        } catch (NumberFormatException e) {
            throw new JsonParseException("Invalid NumberLong", start, startLine + 1, start - startLineOffset + 1);
        }
    }

    /**
     * Parses ISODate("..."). ISODate() gives the current time.
     *
     * @return the date
     * @throws JsonParseException if the syntax or the date is invalid
     */
    protected Date parseIsoDate() throws JsonParseException {
        int start = offset;
        int startLine = currLine;
        int startLineOffset = currLineOffset;
        String arg = parseSingleArgument("ISODate");
        if (arg.isEmpty())
            return new Date();
        DateTime dateTime = parseDate(arg);
        if (dateTime == null)
            throw new JsonParseException("Invalid ISODate", start, startLine + 1, start - startLineOffset + 1);
        return dateTime.toDate();
    }

    /**
     * Parses Date(milliseconds) or Date("ISO date"); a preceding "new" must already be skipped.
     * Date() gives the current time.
     *
     * @return the date
     * @throws JsonParseException if the syntax or the date is invalid
     */
    protected Date parseDate() throws JsonParseException {
        int start = offset;
        int startLine = currLine;
        int startLineOffset = currLineOffset;
        offset += "Date".length();
        moveToNextNonWhiteSpace();
        if (isEOF() || jsonText.charAt(offset) != '(')
            throw new JsonParseException("Expecting a '(' for Date", offset, currLine + 1, offset - currLineOffset + 1);
        moveRight();
        ParsedArgument arg = parseArgument();
        moveToNextNonWhiteSpace();
        if (isEOF() || jsonText.charAt(offset) != ')')
            throw new JsonParseException("Expecting a ')' for Date", offset, currLine + 1, offset - currLineOffset + 1);
        moveRight();
        if (arg.isString) {
            DateTime dateTime = parseDate(arg.value);
            if (dateTime != null)
                return dateTime.toDate();
        } else if (arg.value.isEmpty()) {
            return new Date();
        } else {
            try {
                return new Date(Long.parseLong(arg.value));
            } catch (NumberFormatException e) {
                try {
                    return new Date((long) Double.parseDouble(arg.value));
                } catch (NumberFormatException ignored) {
                    // reported below
                }
            }
        }
        throw new JsonParseException("Invalid Date", start, startLine + 1, start - startLineOffset + 1);
    }

    /**
     * Parses an ISO 8601 date, with or without time, fraction of seconds and offset ("Z" or
     * "+01:00"). Text without an offset is taken as UTC. A space may stand for the 'T'.
     *
     * @param s the date text
     * @return the date, null if <tt>s</tt> cannot be parsed
     */
    public static DateTime parseDate(String s) {
        if (s == null)
            return null;
        s = s.trim();
        try {
            return ISO_DATE_PARSER.parseDateTime(s);
        } catch (IllegalArgumentException e) {
            // try again below
        }
        if (s.length() > 10 && s.charAt(10) == ' ') {
            try {
                return ISO_DATE_PARSER.parseDateTime(s.substring(0, 10) + 'T' + s.substring(11).trim());
            } catch (IllegalArgumentException e) {
                // not a date
            }
        }
        return null;
    }

    /**
     * Parses a function starting at "function" up to and including the closing '}' of its body.
     * Braces inside strings, comments and regular expressions are not counted.
     *
     * @return the text of the function
     * @throws JsonParseException if the body is not terminated
     */
    protected String parseCode() throws JsonParseException {
        int start = offset;
        int startLine = currLine;
        int startLineOffset = currLineOffset;
        int depth = 0;
        // The last character that is not whitespace or part of a comment
        char prev = 0;
        while (!isEOF()) {
            char c = jsonText.charAt(offset);
            if (isCommentStart()) {
                skipComment();
                continue;
            }
            if (c == '"' || c == '\'' || c == '`' || (c == '/' && REGEX_PRECEDERS.indexOf(prev) >= 0)) {
                skipQuoted();
                prev = c;
                continue;
            }
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    moveRight();
                    return jsonText.substring(start, offset);
                }
                if (depth < 0)
                    throw new JsonParseException("Unexpected '}' in function", offset, currLine + 1, offset - currLineOffset + 1);
            }
            if (WHITE_SPACE.indexOf(c) < 0)
                prev = c;
            moveRight();
        }
        throw new JsonParseException("Unterminated function", start, startLine + 1, start - startLineOffset + 1);
    }

    /**
     * Parses a regular expression in the form /pattern/flags. The pattern is kept as written.
     * The flags are c, d, i, m, s, t, u and x; g is accepted and ignored.
     *
     * @return the compiled Pattern
     * @throws JsonParseException if the expression is not terminated, a flag is unknown or the
     * pattern is invalid
     */
    protected Pattern parseRegex() throws JsonParseException {
        int start = offset;
        int startLine = currLine;
        int startLineOffset = currLineOffset;
        if (isEOF() || jsonText.charAt(offset) != '/')
            throw new JsonParseException("Expecting a '/' for a regular expression", offset, currLine + 1, offset - currLineOffset + 1);
        skipQuoted();
        String source = jsonText.substring(start + 1, offset - 1);
        int flags = 0;
        while (!isEOF() && Character.isLetter(jsonText.charAt(offset))) {
            char c = jsonText.charAt(offset);
            int i = REGEX_FLAG_LETTERS.indexOf(c);
            if (i >= 0)
                flags |= REGEX_FLAGS[i];
            else if (c != 'g')
                throw new JsonParseException("Unknown regular expression flag '" + c + "'", offset, currLine + 1, offset - currLineOffset + 1);
            moveRight();
        }
        try {
            return Pattern.compile(source, flags);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            String reason = e instanceof PatternSyntaxException ? ((PatternSyntaxException) e).getDescription() : e.getMessage();
            throw new JsonParseException("Invalid regular expression: " + reason, start, startLine + 1, start - startLineOffset + 1);
        }
    }

    /**
     * Parses one function argument, after skipping whitespace: a quoted string or a bare token
     * that ends at whitespace, ',' or ')'. The character after the argument is not consumed.
     *
     * @return the argument; a bare token may be empty
     * @throws JsonParseException if a quoted string is not terminated or has a bad escape
     */
    protected ParsedArgument parseArgument() throws JsonParseException {
        moveToNextNonWhiteSpace();
        ParsedArgument arg = new ParsedArgument();
        if (!isEOF() && (jsonText.charAt(offset) == '"' || jsonText.charAt(offset) == '\'')) {
            arg.value = parseString();
            arg.isString = true;
            return arg;
        }
        int start = Math.min(offset, jsonText.length());
        while (!isEOF() && WHITE_SPACE.indexOf(jsonText.charAt(offset)) < 0
                && jsonText.charAt(offset) != ',' && jsonText.charAt(offset) != ')'
                && !(isDetectComments && isCommentStart()))
            moveRight();
        arg.value = jsonText.substring(start, Math.min(offset, jsonText.length()));
        return arg;
    }

    /**
     * Parses the comma-separated arguments of a function-like value, after its '(', and the
     * closing ')'.
     *
     * @return the arguments, unquoted and trimmed; empty for "()"
     * @throws JsonParseException if an argument is missing or the ')' is not found
     */
    protected List<String> parseFunctionArguments() throws JsonParseException {
        List<String> args = new ArrayList<>();
        while (true) {
            ParsedArgument arg = parseArgument();
            moveToNextNonWhiteSpace();
            if (isEOF())
                throw new JsonParseException("Missing closing ')'", offset, currLine + 1, offset - currLineOffset + 1);
            char c = jsonText.charAt(offset);
            if (c != ',' && c != ')')
                throw new JsonParseException("Expecting ',' or ')'", offset, currLine + 1, offset - currLineOffset + 1);
            if (arg.isString || !arg.value.isEmpty())
                args.add(arg.value.trim());
            else if (c == ',')
                throw new JsonParseException("Missing argument", offset, currLine + 1, offset - currLineOffset + 1);
            moveRight();
            if (c == ')')
                return args;
        }
    }

    /**
     * Skips <tt>name</tt> and its argument list, and returns the only argument, or "" if there is
     * none.
     */
    private String parseSingleArgument(String name) throws JsonParseException {
        offset += name.length();
        moveToNextNonWhiteSpace();
        if (isEOF() || jsonText.charAt(offset) != '(')
            throw new JsonParseException("Expecting a '(' for " + name, offset, currLine + 1, offset - currLineOffset + 1);
        moveRight();
        List<String> args = parseFunctionArguments();
        if (args.size() > 1)
            throw new JsonParseException("Too many arguments for " + name, offset - 1, currLine + 1, offset - currLineOffset);
        return args.isEmpty() ? "" : args.get(0);
    }

    /**
     * @return true if the current position starts a "//" or "/*" comment
     */
    private boolean isCommentStart() {
        if (offset + 1 >= jsonText.length() || jsonText.charAt(offset) != '/')
            return false;
        char next = jsonText.charAt(offset + 1);
        return next == '/' || next == '*';
    }

    /**
     * Skips the comment at the current position. A line comment ends after its newline, a block
     * comment after its closing star and slash or at the end of the text.
     */
    private void skipComment() {
        boolean isLine = jsonText.charAt(offset + 1) == '/';
        isInsideLineComment = isLine;
        isInsideBlockComment = !isLine;
        moveForward(2);
        while (!isEOF()) {
            char c = jsonText.charAt(offset);
            if (isLine && c == '\n') {
                moveRight();
                break;
            }
            if (!isLine && c == '*' && offset + 1 < jsonText.length() && jsonText.charAt(offset + 1) == '/') {
                moveForward(2);
                break;
            }
            moveRight();
        }
        isInsideLineComment = false;
        isInsideBlockComment = false;
    }

    /**
     * Skips a string or regular expression literal, from its opening quote or '/' to just after
     * the closing one, without unescaping. In a regular expression a '/' inside [...] does not
     * end it, and a line break is an error.
     */
    private void skipQuoted() throws JsonParseException {
        int start = offset;
        int startLine = currLine;
        int startLineOffset = currLineOffset;
        char quote = jsonText.charAt(offset);
        boolean isRegex = quote == '/';
        boolean isInClass = false;
        moveRight();
        while (!isEOF()) {
            char c = jsonText.charAt(offset);
            if (isRegex && (c == '\n' || c == '\r'))
                break;
            if (c == '\\' && offset + 1 < jsonText.length()) {
                moveRight();
            } else if (isRegex && (c == '[' || c == ']')) {
                isInClass = c == '[';
            } else if (c == quote && !isInClass) {
                moveRight();
                return;
            }
            moveRight();
        }
        throw new JsonParseException(isRegex ? "Unterminated regular expression" : "Unterminated string",
                start, startLine + 1, start - startLineOffset + 1);
    }
}
