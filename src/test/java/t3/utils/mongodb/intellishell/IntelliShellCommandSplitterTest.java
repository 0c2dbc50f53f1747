/*
 * Tests IntelliShellCommandSplitter, which cuts a shell script into CommandSpan objects, and
 * ConnectionPotentialInvalidationDetector, which judges whether parsed code may change the
 * connection. The first test rebuilds each span's text from its parsed source elements, then
 * checks which span a caret selects. The second test parses single statements with Builder.Parser
 * and checks the detector's verdict on each.
 */
package t3.utils.mongodb.intellishell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.junit.Test;

import t3.utils.mongodb.javascript.parser.Builder;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser;

public class IntelliShellCommandSplitterTest {

    /**
     * Takes the text from the start index of the first source element to the stop index of the
     * last plus one, because ANTLR stop indexes are inclusive; a span with no elements would
     * throw.
     */
    private static String text(CommandSpan span, String script) {
        List<ECMAScriptParser.SourceElementContext> elements = span.getSourceElementContexts();
        return script.substring(elements.get(0).getStart().getStartIndex(),
                elements.get(elements.size() - 1).getStop().getStopIndex() + 1);
    }

    @Test
    public void splitsAScriptIntoCommandsAndFindsTheOneUnderTheCaret() {
        // Mixes shell keywords without semicolons, a call chain over three lines ending in a
        // doubled semicolon, both comment kinds, and a last command with no newline.
        String script = "use foo\nshow dbs\ndb.c.find({a: 1})\n  .sort({b: -1})\n  .limit(2);;\n"
                + "/* a\ncomment */ print('x') // note\nhelp";
        List<CommandSpan> spans = IntelliShellCommandSplitter.getCommandSpans(script);
        List<String> texts = new ArrayList<>();
        for (CommandSpan span : spans) {
            texts.add(text(span, script));
        }
        // Comments fall outside every span, and the second semicolon stays inside the chain's span
        // rather than forming a span of its own.
        assertEquals(Arrays.asList("use foo", "show dbs", "db.c.find({a: 1})\n  .sort({b: -1})\n  .limit(2);;",
                "print('x')", "help"), texts);

        int caret = script.indexOf(".sort");
        List<String> touched = new ArrayList<>();
        for (CommandSpan span : spans) {
            if (span.isTouchedBySelection(new Point(caret, caret))) {
                touched.add(text(span, script));
            }
        }
        assertEquals(Arrays.asList(texts.get(2)), touched);
        // The caret right after a command still runs it
        caret = script.indexOf("show dbs") + "show dbs".length();
        // This index is the newline that ends show dbs, one past its last character.
        assertTrue(spans.get(1).isTouchedBySelection(new Point(caret, caret)));
        assertFalse(spans.get(2).isTouchedBySelection(new Point(caret, caret)));
        // as does the caret at the start of the line below it
        caret++;
        // The caret is now at the first column of the db.c.find line; span 0, two lines up, does
        // not count it.
        assertTrue(spans.get(1).isCaretImmediatelyBelowCommand(new Point(caret, caret)));
        assertFalse(spans.get(0).isCaretImmediatelyBelowCommand(new Point(caret, caret)));

        assertTrue(IntelliShellCommandSplitter.getCommandSpans("// nothing but a comment\n").isEmpty());
    }

    @Test
    public void detectsCommandsThatMayChangeTheConnection() {
        ConnectionPotentialInvalidationDetector detector = new ConnectionPotentialInvalidationDetector();
        // Reassigning db, auth on db, a new Mongo, a read preference, sh._adminCommand and a
        // logout nested in an if block must all be flagged.
        for (String code : new String[] {"db = connect('127.0.0.1/x')", "db.auth('ann', 'pwd')", "var m = new Mongo('h')",
                "db.getMongo().setReadPref('secondary')", "sh._adminCommand({})", "if (x) { db.logout() }"}) {
            assertTrue(code, detector.isConnectionPotentiallyInvalid(new Builder.Parser(code).build().program()));
        }
        // Lookalikes that must not be flagged: connect on another object, auth on a sibling
        // database and the use keyword.
        for (String code : new String[] {"db.c.find()", "x.connect()", "db.getSiblingDB('a').auth('u', 'p')", "use other"}) {
            assertFalse(code, detector.isConnectionPotentiallyInvalid(new Builder.Parser(code).build().program()));
        }
    }
}
