/*
 * Finds shell statements of the form db.collection.method(...) or db[expr].method(...), optionally
 * followed by allowed chained calls, and turns each into a CollectionMethodCall with evaluated
 * arguments. The outer walker drives enterExpressionStatement and exitExpressionStatement, which
 * must pair so the depth counter tracks nesting. For each statement, an inner walk over its
 * subtree inspects only the first identifier expression, and only at depth 0. When that identifier
 * is db, the code climbs parent nodes to get the collection name, confirm the configured method
 * name, check the chain above it, and collect call names and arguments. Each match is appended to
 * the result list and its source span is added to the inherited text-region builder.
 */
package t3.utils.mongodb.javascript.parser;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.megashell.MegaShell;
import t3.utils.StringHelpers;
import t3.utils.workbench.shellobjects.CollectionMethodCall;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * Subclasses supply the collection method name and the set of method names that may follow it; the
 * fields below hold per-walk state, and results accumulate across all statements walked.
 */
public abstract class CollectionMethodCallExtractor extends ExpressionExtractor {
    /**
     * Compared exactly against the member-dot identifier text that follows the collection segment,
     * e.g. "aggregate".
     */
    private final String collectionMethodName;
    /**
     * Names accepted after the collection method call; any other member access in the chain above
     * it makes the whole statement be skipped.
     */
    private final Set<String> resultTypeMethods;
    /**
     * Set by the inner listener on the first identifier expression it meets and reset on each
     * statement entry, so only one identifier per statement is examined.
     */
    private boolean alreadyVisitedFirstIdExp;

    /**
     * Starts at -1 so that entering a top-level expression statement brings it to 0.
     */
    private int expressionStatementDepth = -1;

    private final List<CollectionMethodCall> collectionMethodCallChains = new ArrayList<>();

    public CollectionMethodCallExtractor(String collectionMethodName, Set<String> resultTypeMethods,
                                         String sourceText, ECMAScriptParser ecmaParser, MegaShell megaShell)
    {
        super(sourceText, ecmaParser, megaShell);
        this.collectionMethodName = collectionMethodName;
        this.resultTypeMethods = resultTypeMethods;
    }

    @Override
    public void enterExpressionStatement(ECMAScriptParser.ExpressionStatementContext expStmtCtx)
    {
        // The inner walk below finishes before the outer walk descends, so a statement nested
        // inside this one (for example in a function body) is entered later while this one is
        // still open and sees depth 1 or more.
        expressionStatementDepth++;

        alreadyVisitedFirstIdExp = false;

        System.out.println("expStmt: " + expStmtCtx.getText() + ", " + expStmtCtx.getClass());

        // Separate walk over this statement's subtree only; the anonymous listener reads and
        // writes the enclosing extractor's fields.
        ParseTreeWalker.DEFAULT.walk(new ECMAScriptBaseListener()
        {
            @Override
            public void enterIdentifierExpression(ECMAScriptParser.IdentifierExpressionContext idExpCtx) {

                boolean isFirstIdExp = false;
                if (!alreadyVisitedFirstIdExp )
                {
                    isFirstIdExp = true;
                    alreadyVisitedFirstIdExp = true;
                }

                // Pre-order means the leftmost identifier wins: in db.c.aggregate([]) it is db,
                // while a statement whose first identifier is anything else never matches.
                boolean isRootIdExp = expressionStatementDepth == 0 && isFirstIdExp;

                System.out.println((isRootIdExp ? "* " : "") + "idExp: " + idExpCtx.Identifier() + ", " +
                        idExpCtx.getText() + ", " + idExpCtx.getClass());

                // Every identifier after the first, and any identifier in a nested statement, is
                // ignored.
                if (!isRootIdExp)
                {
                    return;
                }

                String idExpText = idExpCtx.getText();
                // Only the exact text db starts a match.
                if ("db".equals(idExpText)) {
                    String collectionName = null;
                    ParseTree parent = idExpCtx.getParent();
                    ECMAScriptParser.MemberDotExpressionContext collectionMethodMde = null;
                    // Bracket form, e.g. db["orders"].aggregate(...): only the first expression of
                    // the index is evaluated, and a null or empty result leaves
                    // collectionMethodMde null so nothing is recorded.
                    if (parent instanceof ECMAScriptParser.MemberIndexExpressionContext)
                    {
                        ECMAScriptParser.MemberIndexExpressionContext mie = (ECMAScriptParser.MemberIndexExpressionContext) parent;
                        if (!mie.expressionSequence().singleExpression().isEmpty())
                        {
                            // TODO: loop???
                            ECMAScriptParser.SingleExpressionContext sec = mie.expressionSequence().singleExpression(0);
                            String argText = sec.getText();

                            // TODO: Do we need to do eval()?

                            Logger.debug("index arg text: '" + argText + "'");
                            Object indexValue = evaluateArgument(argText);
                            Logger.debug("index value: " + indexValue);
                            collectionName = StringHelpers.nullOrToString(indexValue);
                            System.out.println(mie.getText() + ", collection: " + collectionName);
                            if (!Strings.nullToEmpty(collectionName).isEmpty()) {
                                parent = mie.getParent();
                                if (parent instanceof ECMAScriptParser.MemberDotExpressionContext) {
                                    ECMAScriptParser.MemberDotExpressionContext mde = (ECMAScriptParser.MemberDotExpressionContext) parent;
                                    ECMAScriptParser.IdentifierNameContext idNameCtx = mde.identifierName();
                                    if (idNameCtx != null && collectionMethodName.equals(idNameCtx.getText())) {
                                        collectionMethodMde = mde;
                                    }
                                }
                            }
                        }
                    }
                    else if (parent instanceof ECMAScriptParser.MemberDotExpressionContext)
                    {
                        // Dot form, e.g. db.orders.aggregate(...): the collection name is the
                        // identifier text, and the next member-dot up must name the configured
                        // method.
                        ECMAScriptParser.MemberDotExpressionContext mde = (ECMAScriptParser.MemberDotExpressionContext)parent;
                        ECMAScriptParser.IdentifierNameContext idNameCtx = mde.identifierName();
                        if (idNameCtx != null)
                        {
                            collectionName = idNameCtx.getText();
                            System.out.println(mde.getText() + ", collection: " + collectionName);
                            parent = mde.getParent();
                            if (parent instanceof ECMAScriptParser.MemberDotExpressionContext)
                            {
                                mde = (ECMAScriptParser.MemberDotExpressionContext)parent;
                                idNameCtx = mde.identifierName();
                                if (idNameCtx != null && collectionMethodName.equals(idNameCtx.getText()))
                                {
                                    collectionMethodMde = mde;
                                }
                            }
                        }
                    }

                    // Both conditions are needed: the method was found after the collection, and
                    // every node above it up to the statement's expression is an allowed call.
                    if (collectionMethodMde != null
                            && collectionMethodCallChainHasDesiredReturnType(collectionMethodMde))
                    {
                        parent = collectionMethodMde.getParent();
                        // The method must be invoked; a bare db.c.aggregate with no parentheses
                        // has no ArgumentsExpression parent and is skipped.
                        if (parent instanceof ECMAScriptParser.ArgumentsExpressionContext)
                        {
                            ECMAScriptParser.ArgumentsExpressionContext argsExpCtx = (ECMAScriptParser.ArgumentsExpressionContext)parent;
                            ECMAScriptParser.ArgumentsContext argsCtx = argsExpCtx.arguments();
                            if (argsCtx != null) {
                                List<String> argsTexts = new ArrayList<>();
                                ECMAScriptParser.ArgumentListContext argListCtx = argsCtx.argumentList();
                                if (argListCtx != null) {
                                    // Each argument's text is sliced from the source between its
                                    // start and stop tokens; with no argument list, argsTexts
                                    // stays empty.
                                    argsTexts.addAll(argListCtx.singleExpression().stream()
                                            .map(singleExpCtx -> ExpressionExtractor.getSourceText(
                                                    singleExpCtx.start, singleExpCtx.stop, getSourceText()))
                                            .collect(Collectors.toList()));
                                }

                                Logger.debug("'" + collectionMethodName + "' method arg texts: '" + argsTexts + "'");
                                Object[] argValues = evaluateArguments(argsTexts);
                                Logger.debug("'" + collectionMethodName + "' method eval'd args: '" + Arrays.toString(argValues) + "'");

                                // The chain starts with the collection method; cursor calls found
                                // while climbing are appended after it in source order.
                                List<ShellMethodCall> collectionMethodCallChain = Lists.newArrayList(new ShellMethodCall(collectionMethodName, argValues));

                                // Start and stop are character offsets of the call's first and
                                // last tokens; the first token is db, so the region always begins
                                // at the statement's db.
                                int textStartIdx = argsExpCtx.getStart().getStartIndex();
                                int textEndIdx = argsExpCtx.getStop().getStopIndex();
                                Logger.debug("For stmt '" + argsExpCtx.getText() + "', set text region '" +
                                        ExpressionExtractor.getSourceText(
                                                argsExpCtx.getStart(), argsExpCtx.getStop(), getSourceText()) + "' - "
                                        + textStartIdx + ".." + textEndIdx + ".");


                                parent = argsExpCtx.getParent();
                                // Climbs through chained member accesses whose names are in
                                // resultTypeMethods, stopping at the first name not in the set or
                                // at a non-member-dot node.
                                while (parent instanceof ECMAScriptParser.MemberDotExpressionContext &&
                                    resultTypeMethods.contains(((ECMAScriptParser.MemberDotExpressionContext)parent).identifierName().getText()))
                                {
                                    ECMAScriptParser.MemberDotExpressionContext cursorMethodMde = (ECMAScriptParser.MemberDotExpressionContext)parent;
                                    String cursorMethodName = cursorMethodMde.identifierName().getText();
                                    parent = cursorMethodMde.getParent();
                                    // A chained name that is not called is not added to the chain
                                    // and does not widen the region; the loop just tests that
                                    // member's parent next.
                                    if (parent instanceof ECMAScriptParser.ArgumentsExpressionContext)
                                    {
                                        argsExpCtx = (ECMAScriptParser.ArgumentsExpressionContext)parent;
                                        argsCtx = argsExpCtx.arguments();
                                        if (argsCtx != null) {
                                            argsTexts = new ArrayList<>();
                                            argListCtx = argsCtx.argumentList();
                                            if (argListCtx != null) {
                                                argsTexts.addAll(argListCtx.singleExpression().stream()
                                                        .map(singleExpCtx -> ExpressionExtractor.getSourceText(
                                                                singleExpCtx.start, singleExpCtx.stop, getSourceText()))
                                                        .collect(Collectors.toList()));
                                            }

                                            Logger.debug("Cursor '" + cursorMethodName + "' method arg texts: '" + argsTexts + "'");
                                            argValues = evaluateArguments(argsTexts);
                                            Logger.debug("Cursor '" + cursorMethodName + "' method eval'd args: '" + Arrays.toString(argValues) + "'");

                                            collectionMethodCallChain.add(new ShellMethodCall(cursorMethodName, argValues));

                                            // Overwrites the region with the enclosing call's
                                            // span, so after the loop it covers the outermost
                                            // recorded call; for db.c.aggregate([]).pretty() it
                                            // grows from 0..17 to 0..26.
                                            textStartIdx = argsExpCtx.getStart().getStartIndex();
                                            textEndIdx = argsExpCtx.getStop().getStopIndex();
                                            Logger.debug("For stmt '" + argsExpCtx.getText() + "', set text region '" +
                                                    ExpressionExtractor.getSourceText(
                                                            argsExpCtx.getStart(), argsExpCtx.getStop(), getSourceText()) + "' - "
                                                    + textStartIdx + ".." + textEndIdx + ".");

                                            // Moves above this call so the loop condition can test
                                            // the next chained member.
                                            parent = argsExpCtx.getParent();
                                        }
                                    }
                                }

                                // One entry per matched statement, holding the collection name and
                                // the ordered chain of calls.
                                collectionMethodCallChains.add(new CollectionMethodCall(collectionName, collectionMethodCallChain));
                                // Range.closed includes both ends, matching the inclusive stop
                                // index of the last token.
                                getTextRegionsBuilder().add(Range.closed(textStartIdx, textEndIdx));
                                Logger.debug("Added range " + Range.closed(textStartIdx, textEndIdx));
                            }
                        }
                    }
                }
            }
        }, expStmtCtx);
    }

    /**
     * Climbs from the method's member-dot node toward the statement's expression sequence,
     * accepting only call nodes and member accesses named in resultTypeMethods; e.g.
     * db.c.aggregate([]).pretty() passes, while db.c.aggregate([]).toArray() fails at toArray
     * unless that name is in the set.
     */
    public boolean collectionMethodCallChainHasDesiredReturnType(ECMAScriptParser.MemberDotExpressionContext collectionMemberDotExpressionCtx)
    {
        boolean lastMemberDotExpressionHadDesiredType = true;

        // Starts above the given node, so the collection method's own name is not checked against
        // resultTypeMethods.
        ParseTree parent = collectionMemberDotExpressionCtx.getParent();
        while (parent != null && !(parent instanceof ECMAScriptParser.ExpressionSequenceContext))
        {
            if (parent instanceof ECMAScriptParser.MemberDotExpressionContext)
            {
                ECMAScriptParser.MemberDotExpressionContext cursorMethodMde = (ECMAScriptParser.MemberDotExpressionContext)parent;
                String cursorMethodName = cursorMethodMde.identifierName().getText();
                if (!resultTypeMethods.contains(cursorMethodName))
                {
                    lastMemberDotExpressionHadDesiredType = false;
                    break;
                }
            }
            else if (!(parent instanceof ECMAScriptParser.ArgumentsExpressionContext))
            {
                // Any other node type, such as an assignment or arithmetic around the call, means
                // the call's result is not the statement's result.
                lastMemberDotExpressionHadDesiredType = false;
                break;
            }

            parent = parent.getParent();
        }

        // True when the climb reaches the expression sequence or the tree root without meeting a
        // rejected node.
        return lastMemberDotExpressionHadDesiredType;
    }

    @Override
    public void exitExpressionStatement(ECMAScriptParser.ExpressionStatementContext ctx) {
        // Returns depth to its value before the matching enter, so the next top-level statement
        // again sees 0.
        expressionStatementDepth--;
        System.out.println();
    }

    public List<CollectionMethodCall> getCollectionMethodCallChains() {
        // Returns the internal list itself, so callers see entries added by later walks with this
        // instance.
        return this.collectionMethodCallChains;
    }
}
