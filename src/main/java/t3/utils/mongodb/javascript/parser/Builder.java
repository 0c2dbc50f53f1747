package t3.utils.mongodb.javascript.parser;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;

/**
 * Builds the ANTLR objects that read JavaScript source.
 */
public class Builder {

    /**
     * Builds an {@link ECMAScriptParser} over exactly the given source, so that token indexes are
     * offsets into it. The parser keeps ANTLR's default error recovery, which is how shell commands
     * such as "use foo" come through as source elements, and reports syntax errors to nobody.
     */
    public static class Parser {
        private final String source;

        public Parser(String source) {
            this.source = source;
        }

        public ECMAScriptParser build() {
            ECMAScriptLexer lexer = new ECMAScriptLexer(CharStreams.fromString(source));
            // Without this, ANTLR's default console listener prints every unreadable character to
            // standard error. The parser's listeners are removed likewise below.
            lexer.removeErrorListeners();
            ECMAScriptParser parser = new ECMAScriptParser(new CommonTokenStream(lexer));
            parser.removeErrorListeners();
            return parser;
        }
    }
}
