/*
 * Records the character range that one or more parsed ECMAScript source elements cover in the
 * shell text, and answers whether an editor selection or caret relates to that range. The
 * constructor folds the elements' start and stop tokens into inclusive start and end offsets. The
 * two test methods compare those offsets with a selection Point, where x is the selection start
 * and y its end.
 */
package t3.utils.mongodb.intellishell;

import java.util.List;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.RuleContext;
import org.eclipse.swt.graphics.Point;

import t3.utils.mongodb.javascript.parser.ECMAScriptParser;

public class CommandSpan {
    private final int startIdxInclusive;
    private final int endIdxInclusive;
    private final List<ECMAScriptParser.SourceElementContext> sourceElementContexts;
    private final String commandsText;

    public CommandSpan(List<ECMAScriptParser.SourceElementContext> sourceElementContexts, String commandsText) {
        // An empty list is rejected because the min/max fold below would then leave the offsets at
        // MAX_VALUE and MIN_VALUE.
        if (sourceElementContexts.isEmpty())
            throw new RuntimeException("Command span requires at least one source element to be created.");
        this.sourceElementContexts = sourceElementContexts;
        this.commandsText = commandsText;
        int startIdx = Integer.MAX_VALUE;
        int endIdx = Integer.MIN_VALUE;
        for (ECMAScriptParser.SourceElementContext sourceElementContext : sourceElementContexts) {
            // A missing start token counts as offset 0 and a missing stop token as the last
            // character of commandsText, so a partly parsed element widens the span to the text's
            // edge; elements at 0–9 and 12–20 give a span of 0 to 20.
            startIdx = Math.min(sourceElementContext.getStart() == null ? 0 : sourceElementContext.getStart().getStartIndex(), startIdx);
            endIdx = Math.max(sourceElementContext.getStop() == null ? commandsText.length() - 1 : sourceElementContext.getStop().getStopIndex(), endIdx);
        }
        startIdxInclusive = startIdx;
        endIdxInclusive = endIdx;
    }

    public List<ECMAScriptParser.SourceElementContext> getSourceElementContexts() {
        return sourceElementContexts;
    }

    /**
     * Returns true if the given selection overlaps with this command,
     * including if the selection point is immediately after the end of this command
     * (i.e., near the end of this command's last-line.)
     *
     * @param selectionIdxs Origin at zero.
     */
    public boolean isTouchedBySelection(Point selectionIdxs) {
        // The +1 lets a caret just past the end still touch: for a span of 5–9, selection (10,10)
        // gives 10 >= 10 and 5 <= 10, so the result is true.
        return endIdxInclusive + 1 >= selectionIdxs.x && startIdxInclusive <= selectionIdxs.y;
    }

    public boolean isCaretImmediatelyBelowCommand(Point selectionIdxs) {
        // True only for an empty selection at the start of the line after the command: the
        // character after the end must be a newline and the caret two past the end. For a span
        // ending at 9 with a newline at 10, a caret at 11 qualifies; the length check keeps
        // endIdxInclusive + 1 inside the text.
        return selectionIdxs.x == selectionIdxs.y && commandsText.length() > 0 && endIdxInclusive < commandsText.length() - 1 && endIdxInclusive + 2 == selectionIdxs.x && commandsText.charAt(endIdxInclusive + 1) == '\n';
    }

    @Override
    public String toString() {
        return "CommandSpan{" +
                "startIdxInclusive=" + startIdxInclusive +
                ", endIdxInclusive=" + endIdxInclusive +
                ", sourceElementContexts=" + sourceElementContexts.stream().map(RuleContext::getText).collect(Collectors.toList()) +
                '}';
    }
}
