/*
 * Decides whether code typed into a shell is complete enough to run. isBalanced counts curly
 * brackets, square brackets and parentheses outside strings and // comments. It uses
 * skipOverString to jump over quoted text. A trailing operator symbol counts as unfinished code,
 * and a "use" command always counts as complete.
 */
package t3.dataman.gui.megashell;

public class MongoCommandParser {

    /**
     * Characters that, as the last non-blank character, leave the code marked as unfinished.
     */
    private static final String OP_SYMBOLS = "~!%^&*-+=|:,<>/?.";

    //----------------------------------------------------------------------------------------------
    public boolean isOpSymbol(char c) {
        for (int i = 0; i < OP_SYMBOLS.length(); i++) {
            if (OP_SYMBOLS.charAt(i) == c) {
                return true;
            }
        }

        return false;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isUseCmd(String code) {
        String cmd = code;
        // Only the text before the first space is compared, so "use mydb" matches; a leading space
        // gives index 0, so the whole string is compared and does not match.
        if (cmd.indexOf(" ") > 0) {
            cmd = cmd.substring(0, cmd.indexOf(" "));
        }

        return "use".equals(cmd);
    }

    //----------------------------------------------------------------------------------------------
    int skipOverString(String code, int start, char quote) {
        int pos;

        // Returns the index of the closing quote, or code.length() if there is none. A quote after
        // a backslash is treated as escaped unless that backslash itself follows a backslash.
        // Example: for "a\"b" with start 1, the quote at 3 follows '\' and is skipped, so 5 is
        // returned.
        for (pos = start; pos < code.length(); pos++) {
            pos = code.indexOf(quote, pos);

            if (pos == -1) {
                return code.length();
            }

            // start == pos covers a quote straight after the opening one, as in an empty string.
            if (start == pos || code.charAt(pos-1) != '\\' || code.charAt(pos-2) == '\\') {
                break;
            }
        }

        return pos;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isBalanced(String code) {
        if (isUseCmd(code)) {
            return true;
        }

        int curlyBrackets = 0;
        int squareBrackets = 0;
        int parens = 0;
        boolean danglingOp = false;

        for (int i = 0; i < code.length(); i++) {
            switch (code.charAt(i)) {
                // The continue skips the operator check, so a lone '/' never sets danglingOp even
                // though it is listed in OP_SYMBOLS; a // comment is skipped up to its newline.
                case '/':
                    if (i + 1 < code.length() && code.charAt(i + 1) == '/') {
                        while (i < code.length() && code.charAt(i) != '\n') {
                            i++;
                        }
                    }
                    continue;

                case '\\':
                    if (i + 1 < code.length() && code.charAt(i + 1) == '/') {
                        i++;
                    }
                    break;

                case '"':
                case '\'':
                    i = skipOverString(code, i + 1, code.charAt(i));

                    // A string with no closing quote ends the scan and reports the code as
                    // balanced.
                    if (i >= code.length()) {
                        return true;
                    }
                    break;

                case '{':
                    curlyBrackets++;
                    break;

                case '}':
                    // A closing bracket with no open partner returns true at once, without
                    // checking the rest of the code.
                    if (curlyBrackets <= 0) {
                        return true;
                    }

                    curlyBrackets--;

                    break;

                case '[':
                    squareBrackets++;
                    break;

                case ']':
                    if (squareBrackets <= 0) {
                        return true;
                    }

                    squareBrackets--;

                    break;

                case '(':
                    parens++;
                    break;

                case ')':
                    if (parens <= 0) {
                        return true;
                    }

                    parens--;

                    break;

                // "++" or "--" is consumed as one token and skips the operator check, so "i++"
                // counts as complete while "a +" leaves danglingOp set and counts as unfinished.
                case '-':
                case '+':
                    if (i + 1 < code.length() && code.charAt(i + 1) == code.charAt(i)) {
                        i++;
                        continue;
                    }
                    break;
            }

            if (i >= code.length()) {
                danglingOp = false;
                break;
            }

            if (isOpSymbol(code.charAt(i))) {
                danglingOp = true;
                continue;
            }

            // Whitespace leaves danglingOp unchanged, so an operator followed only by spaces or
            // newlines still counts as dangling.
            if (!Character.isWhitespace(code.charAt(i))) {
                danglingOp = false;
            }

        }

        return curlyBrackets == 0 && squareBrackets == 0 && parens == 0 && !danglingOp;
    }
}
