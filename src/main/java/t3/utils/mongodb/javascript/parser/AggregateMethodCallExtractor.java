/*
 * Binds the shared collection-call extraction to the method name "aggregate", with "pretty" as the
 * only method allowed after it; all tree walking, argument evaluation and recording happen in the
 * parent class.
 */
package t3.utils.mongodb.javascript.parser;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import t3.dataman.gui.megashell.MegaShell;

public class AggregateMethodCallExtractor extends CollectionMethodCallExtractor {
    // TODO: determine all cursor methods, get rid of this variable:
    private static final Set<String> BASIC_CURSOR_RESULT_METHODS = ImmutableSet.of( "pretty" );

    public AggregateMethodCallExtractor(String sourceText, ECMAScriptParser ecmaParser, MegaShell megaShell)
    {
        super("aggregate", BASIC_CURSOR_RESULT_METHODS, sourceText, ecmaParser, megaShell);
    }
}
