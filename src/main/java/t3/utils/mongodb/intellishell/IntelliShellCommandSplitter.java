/*
 * Turns MongoDB shell script text into a list of commands by parsing it with an ANTLR ECMAScript
 * parser and keeping only the outermost source elements. getCommandSpans groups those elements
 * into spans of source text. split turns them into command objects in the same order. A special
 * word such as 'use' takes the following elements on its line as arguments. A db.<collection>.find
 * or aggregate chain becomes a find or aggregate command carrying its argument values. Empty
 * statements are dropped, and every other element becomes an ordinary command. Argument values
 * come either from parsing the text as MongoDB JSON or from sending eval commands to the MegaShell
 * and blocking on a latch until every output arrives.
 */
package t3.utils.mongodb.intellishell;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.bson.BasicBSONObject;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.megashell.MegaShell;
import t3.utils.JavaScript;
import t3.utils.StringHelpers;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.javascript.parser.Builder;
import t3.utils.mongodb.javascript.parser.ECMAScriptBaseListener;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.workbench.shellobjects.CollectionMethodCall;
import t3.utils.workbench.shellobjects.ShellMethodCall;

public class IntelliShellCommandSplitter {
    /**
     * A source element matches only when its whole token text equals one of these words. Hidden
     * whitespace is not part of that text. Arguments such as 'test' in 'use test' are separate
     * elements, picked up later by the same-line grouping.
     */
    private static final Set<String> SPECIAL_SHELL_METHODS = ImmutableSet.of(
            "help", "show", "use"
    );
    /**
     * These methods may be chained after find without losing its find status, as in
     * db.foo.find({a:1}).sort({b:1}).limit(5). Any other method in the chain, such as count, makes
     * the statement an ordinary command.
     */
    private static final Set<String> CURSOR_RESULT_METHODS = ImmutableSet.of(
            "_addSpecial", "addOption", "batchSize", "hint", "limit", "max", "maxTimeMS", "min", "pretty",
            "readPref", "showDiskLoc", "skip", "snapshot", "sort");
    /**
     * An aggregate chain only tolerates pretty after the aggregate call, so
     * db.foo.aggregate([...]).pretty() qualifies but a trailing limit does not.
     */
    private static final Set<String> BASIC_CURSOR_RESULT_METHODS = ImmutableSet.of(
            "pretty");

    /**
     * This parser is shared by parseJsonValue and by the output callbacks in evaluateArguments.
     * All of them wrap a value as {result:...} before parsing.
     */
    private final JsonParserMongoDB jsonParser = new JsonParserMongoDB();
    private final ConnectionPotentialInvalidationDetector connectionPotentialInvalidationDetector;
    private final MegaShell megaShell;

    public IntelliShellCommandSplitter(MegaShell megaShell, ConnectionPotentialInvalidationDetector connectionPotentialInvalidationDetector) {
        this.megaShell = megaShell;
        this.connectionPotentialInvalidationDetector = connectionPotentialInvalidationDetector;
    }

    /**
     * Walks the full parse tree and keeps only source elements at depth 1. These are the top-level
     * statements, listed in source order. Nested source elements raise the depth above 1 and are
     * skipped, so one multi-line function counts as a single element.
     */
    public static List<ECMAScriptParser.SourceElementContext> splitCommandsText(String commandsText) {
        final List<ECMAScriptParser.SourceElementContext> sourceElementContexts = new ArrayList<>();

        ECMAScriptParser parser = new Builder.Parser(commandsText).build();
        ParseTreeWalker walker = ParseTreeWalker.DEFAULT;
        walker.walk(new ECMAScriptBaseListener() {
            // Enter raises this counter before it is checked, and exit lowers it. The first
            // element seen at depth 1 is therefore always a top-level one.
            private int sourceElementDepth = 0;
            @Override
            public void enterSourceElement(ECMAScriptParser.SourceElementContext sourceElementContext) {
                ++sourceElementDepth;
                if (sourceElementDepth == 1) {
                    sourceElementContexts.add(sourceElementContext);
                }
            }

            @Override
            public void exitSourceElement(ECMAScriptParser.SourceElementContext ctx) {
                --sourceElementDepth;
            }
        }, parser.program());

        return sourceElementContexts;
    }

    /**
     * Split command text into commands, joining any following empty statements
     * onto the preceding command, and return a list of command spans. A term
     * such as 'ses' could be used to denote 'source elements' prefixed to a
     * variable to denote a list of them, and singular instances as 'se'.
     * 
     * @param commandsText the command text
     * @return the command spans contained in the text
     */
    public static List<CommandSpan> getCommandSpans(String commandsText) {
        List<CommandSpan> result = new ArrayList<>();
        
        final List<ECMAScriptParser.SourceElementContext> sourceElementContexts = splitCommandsText(commandsText);
        
        for(int i = 0, n = sourceElementContexts.size(); i < n; i++) {
            ECMAScriptParser.SourceElementContext sourceElementContext = sourceElementContexts.get(i);
        
            // Unlike split, empty statements here are not dropped. They are folded into the span
            // of the command before them, so the span covers the trailing semicolons.
            if (!isSpecialShellCommand(sourceElementContext)) {
                // If it is not a special shell command, consume any subsequent source elements that
                // are empty statements.
                int nextIdx = i + 1;
                int numAdditionalSourceElementsConsumed = 0;
                while (nextIdx < n) {
                    ECMAScriptParser.SourceElementContext nextSourceElementContext = sourceElementContexts.get(nextIdx);
                    if (!isEmptyStatement(nextSourceElementContext)) {
                        break;
                    }
                    ++numAdditionalSourceElementsConsumed;
                    ++nextIdx;
                }

                List<ECMAScriptParser.SourceElementContext> ses = new ArrayList<>();
                // Example: an element at i=2 followed by ';;' consumes 2 more, so endSeIdx is 4
                // and the span holds elements 2, 3 and 4.
                int endSeIdx = i + numAdditionalSourceElementsConsumed;
                for(int seIdx = i; seIdx <= endSeIdx; seIdx++) {
                    ses.add(sourceElementContexts.get(seIdx));
                }
                if (!ses.isEmpty()) {
                    result.add(new CommandSpan(ses, commandsText));
                }

                // Skipping the consumed elements here, together with the loop's own i++, moves i
                // to the first element that was not folded in.
                i += numAdditionalSourceElementsConsumed;
                continue;
            }

            // A special shell command, such as 'use', takes the following
            // source elements on the same line as its arguments.
            int numAdditionalSourceElementsConsumed = getNumAdditionalSourceElementsConsumed(i, sourceElementContext,
                    sourceElementContexts, commandsText);

            // Same inclusive range as above, with the count taken from the newline rule instead of
            // the empty-statement rule.
            List<ECMAScriptParser.SourceElementContext> ses = new ArrayList<>();
            int endSeIdx = i + numAdditionalSourceElementsConsumed;
            for(int seIdx = i; seIdx <= endSeIdx; seIdx++) {
                ses.add(sourceElementContexts.get(seIdx));
            }
            if (!ses.isEmpty()) {
                result.add(new CommandSpan(ses, commandsText));
            }
            // Without this skip, the argument elements of a special command would be emitted again
            // as spans of their own.
            i += numAdditionalSourceElementsConsumed;
        }
        
        return result;
    }

    /**
     * Counts how many elements after currIdx stay on the same line. The scan stops at the first
     * gap between neighbouring elements whose raw text contains a newline. Example: 'use
     * test\nshow dbs' gives the elements use, test, show and dbs. From use, the gap ' ' has no
     * newline, so test is counted. The gap '\n' then stops the scan, and the result is 1.
     */
    public static int getNumAdditionalSourceElementsConsumed(int currIdx,
            ECMAScriptParser.SourceElementContext currSourceElementContext,
            List<ECMAScriptParser.SourceElementContext> sourceElementContexts, String commandsText) {
        int numAdditionalSourceElementsConsumed = 0;
        ECMAScriptParser.SourceElementContext prevSourceElementContext = currSourceElementContext;
        for (int k = currIdx + 1; k < sourceElementContexts.size(); k++) {
            ECMAScriptParser.SourceElementContext nextSourceElementContext = sourceElementContexts.get(k);
            // Each gap is measured from the previous consumed element, not from the head. A line
            // such as 'show a b' keeps extending element by element until a newline appears.
            String textBetweenSourceElements = getSourceTextBetweenElements(prevSourceElementContext.stop, nextSourceElementContext.start, commandsText);
            if (textBetweenSourceElements.contains("\n")) {
                break;
            }
            ++numAdditionalSourceElementsConsumed;
            prevSourceElementContext = nextSourceElementContext;
        }
        return numAdditionalSourceElementsConsumed;
    }

    /**
     * Shell evaluation of aggregate arguments is on by default.
     */
    public List<IntelliShellCommand> split(IntelliShellExecuteCommand executeCommand) {
        return split(executeCommand, true);
    }

    /**
     * Classifies each top-level element in a fixed order: special, find, aggregate, empty, then
     * ordinary. commandNumber rises once per command added, so command numbers are 1-based and
     * follow list order. totalNumberOfCommands starts at the element count. It loses one for each
     * empty statement and each element absorbed by a special command, so at the end it equals the
     * size of the result.
     */
    public List<IntelliShellCommand> split(IntelliShellExecuteCommand executeCommand, boolean evaluateArguments) {
        List<IntelliShellCommand> result = new ArrayList<>();

        final List<ECMAScriptParser.SourceElementContext> sourceElementContexts = splitCommandsText(executeCommand.getCommandsText());
        int totalNumberOfCommands = sourceElementContexts.size();
        int commandNumber = 0;
        
        for(int i = 0, n = sourceElementContexts.size(); i < n; i++) {
            ECMAScriptParser.SourceElementContext sourceElementContext = sourceElementContexts.get(i);
        
            if (isSpecialShellCommand(sourceElementContext)) {
                // A special shell command, such as 'use', takes the following
                // source elements on the same line as its arguments.

                ++commandNumber;
                // A one-slot array acts as an out parameter. createSpecialCommand increments it
                // for each element it absorbs, so it must start at 0.
                int[] numAdditionalSourceElementsConsumed = new int[] { 0 };
                IntelliShellCommand specialCommand = createSpecialCommand(sourceElementContext, i, sourceElementContexts,
                        numAdditionalSourceElementsConsumed, executeCommand, commandNumber);
                result.add(specialCommand);
                // The absorbed elements are arguments, not commands, so they come off the total.
                totalNumberOfCommands -= numAdditionalSourceElementsConsumed[0];

                // Advances past the absorbed elements so they are not classified again.
                i += numAdditionalSourceElementsConsumed[0];
            } else if (isFindCommand(sourceElementContext)) {
                ++commandNumber;
                // A find or aggregate whose arguments the shell cannot evaluate yet, such as a
                // variable set earlier in the script, runs in the shell in its turn.
                try {
                    // createFindCommand always evaluates arguments through the shell. An argument
                    // whose output cannot be parsed raises IllegalArgumentException, and the
                    // statement then runs as plain shell text.
                    result.add(createFindCommand(sourceElementContext, executeCommand, commandNumber));
                } catch (IllegalArgumentException e) {
                    result.add(createOrdinaryCommand(sourceElementContext, executeCommand, commandNumber));
                }
            } else if (isAggregateCommand(sourceElementContext)) {
                ++commandNumber;
                try {
                    // Only aggregate honours evaluateArguments. When it is false, the argument
                    // texts are parsed as JSON and no IllegalArgumentException arises from
                    // evaluation.
                    result.add(createAggregateCommand(sourceElementContext, executeCommand, commandNumber, evaluateArguments));
                } catch (IllegalArgumentException e) {
                    result.add(createOrdinaryCommand(sourceElementContext, executeCommand, commandNumber));
                }
            } else if (isEmptyStatement(sourceElementContext)) {
                // An empty statement gets no command and no number.
                --totalNumberOfCommands;
            } else {
                ++commandNumber;
                IntelliShellCommand ordinaryCommand = createOrdinaryCommand(sourceElementContext, executeCommand,
                        commandNumber);
                result.add(ordinaryCommand);
            }
        }

        // The total is only known after all absorption and skipping are done, so it is set on
        // every command in a second pass.
        for (IntelliShellCommand cmd : result) {
            cmd.setTotalNumberOfCommands(totalNumberOfCommands);
        }

        return result;
    }

    /**
     * Walks a call chain from the outermost call inward. It returns true only if the named method
     * is reached through allowed methods and is called on db.<name> or db[...]. Example:
     * db.foo.find({a:1}).sort({b:1}).limit(2). The outer call is limit, then sort, both allowed.
     * Then find matches, its receiver db.foo has the base identifier db, and the result is true.
     */
    public static boolean isCollectionMethodCall(String collectionMethodName, Set<String> resultTypeMethods, ECMAScriptParser.SourceElementContext sourceElementContext) {
        ECMAScriptParser.StatementContext statementContext = sourceElementContext.statement();
        if (statementContext == null) {
            return false;
        }
        ECMAScriptParser.ExpressionStatementContext expressionStatementContext = statementContext.expressionStatement();
        if (expressionStatementContext == null) {
            return false;
        }
        ECMAScriptParser.ExpressionSequenceContext expressionSequenceContext = expressionStatementContext.expressionSequence();
        if (expressionSequenceContext == null) {
            return false;
        }
        List<ECMAScriptParser.SingleExpressionContext> singleExpressionContexts = expressionSequenceContext.singleExpression();
        // A comma sequence such as 'a(), b()' holds two expressions and is rejected.
        if (singleExpressionContexts.size() != 1) {
            return false;
        }
        // The statement must be a call at its outermost level. A member access or assignment such
        // as 'x = db.foo.find()' fails here.
        if (!(singleExpressionContexts.get(0) instanceof ECMAScriptParser.ArgumentsExpressionContext)) {
            return false;
        }
        ECMAScriptParser.ArgumentsExpressionContext argumentsExpressionContext = (ECMAScriptParser.ArgumentsExpressionContext)singleExpressionContexts.get(0);
        // A call whose callee is not a member access, such as f(), leaves the loop at once and
        // returns false.
        while (argumentsExpressionContext.singleExpression() instanceof ECMAScriptParser.MemberDotExpressionContext) {
            ECMAScriptParser.MemberDotExpressionContext memberDotExpressionContext = (ECMAScriptParser.MemberDotExpressionContext)argumentsExpressionContext.singleExpression();
            Logger.debug("aec: " + argumentsExpressionContext.getText());
            Logger.debug("mde: " + memberDotExpressionContext.getText());
            ECMAScriptParser.IdentifierNameContext identifierNameContext = memberDotExpressionContext.identifierName();
            if (identifierNameContext == null) {
                return false;
            }
            TerminalNode identifier = identifierNameContext.Identifier();
            if (identifier == null) {
                return false;
            }
            // The name is tested before the allowed-method set. The first matching name found from
            // the outside decides the result, even if the db check then fails.
            if (collectionMethodName.equals(identifier.getText())) {
                // The collection method only counts when it is called on a
                // collection of db, like db.foo.find(...) or db['foo'].find(...).
                
                // Get the bit before the collection name.
                ECMAScriptParser.SingleExpressionContext dbSingleExpressionContext = null;
                if (memberDotExpressionContext.singleExpression() instanceof ECMAScriptParser.MemberDotExpressionContext) {
                    // The db is expressed like db.foo, so the singleExpression might be db.
                    ECMAScriptParser.MemberDotExpressionContext collectionMemberDotExpressionContext = (ECMAScriptParser.MemberDotExpressionContext) memberDotExpressionContext.singleExpression();
                    dbSingleExpressionContext = collectionMemberDotExpressionContext.singleExpression();
                } else if (memberDotExpressionContext.singleExpression() instanceof ECMAScriptParser.MemberIndexExpressionContext) {
                    // The db is expressed like db['foo'], so the singleExpression might be db.
                    ECMAScriptParser.MemberIndexExpressionContext memberIndexExpressionContext = (ECMAScriptParser.MemberIndexExpressionContext) memberDotExpressionContext.singleExpression();
                    dbSingleExpressionContext = memberIndexExpressionContext.singleExpression();
                }
                // The base must be the bare identifier db. A receiver such as this.db.foo is a
                // member expression and fails.
                if (dbSingleExpressionContext instanceof ECMAScriptParser.IdentifierExpressionContext) {
                    ECMAScriptParser.IdentifierExpressionContext dbIdentifierExpressionContext = (ECMAScriptParser.IdentifierExpressionContext) dbSingleExpressionContext;
                    TerminalNode dbIdentifier = dbIdentifierExpressionContext.Identifier();
                    return dbIdentifier != null && "db".equals(dbIdentifier.getText());
                }
                return false;
            }

            // Whilst proceeding down the chain, find the collection method and db part and
            // all middle bits must be cursor result settings of part of cursor iteration;
            // the result type must not be affected by the arguments.
            if (!resultTypeMethods.contains(identifier.getText())) {
                return false;
            }

            // Each allowed method must itself be called on a call result. 'cursor.limit(5)' fails
            // because cursor is a plain identifier.
            if (!(memberDotExpressionContext.singleExpression() instanceof ECMAScriptParser.ArgumentsExpressionContext)) {
                return false;
            }

            argumentsExpressionContext = (ECMAScriptParser.ArgumentsExpressionContext)memberDotExpressionContext.singleExpression();
        }
        
        return false;
    }

    /**
     * Shell evaluation of arguments is on by default.
     */
    public CollectionMethodCall createCollectionMethodCall(String collectionMethodName, ECMAScriptParser.SourceElementContext sourceElementContext,
            String script) {
        return createCollectionMethodCall(collectionMethodName, sourceElementContext, script, true);
    }

    /**
     * Expects a statement that isCollectionMethodCall accepted for the same method name. The casts
     * below follow the shape that check verified. It walks the chain from the outside in, records
     * each call with its argument values, and stops at the collection method. That method's
     * receiver gives the collection name, which stays null if it cannot be read.
     */
    public CollectionMethodCall createCollectionMethodCall(String collectionMethodName, ECMAScriptParser.SourceElementContext sourceElementContext,
            String script, boolean evaluateArguments) {
        String collectionName = null;

        LinkedList<ShellMethodCall> methodCallChain = new LinkedList<>();

        ECMAScriptParser.ArgumentsExpressionContext argumentsExpressionContext =
                (ECMAScriptParser.ArgumentsExpressionContext)sourceElementContext.statement().expressionStatement().expressionSequence().singleExpression(0);
        while (argumentsExpressionContext.singleExpression() instanceof ECMAScriptParser.MemberDotExpressionContext) {
            ECMAScriptParser.MemberDotExpressionContext memberDotExpressionContext = (ECMAScriptParser.MemberDotExpressionContext)argumentsExpressionContext.singleExpression();
            String methodName = memberDotExpressionContext.identifierName().getText();
            ECMAScriptParser.ArgumentsContext argumentsContext = argumentsExpressionContext.arguments();
            if (argumentsContext != null) {
                List<String> argumentTexts = new ArrayList<>();
                ECMAScriptParser.ArgumentListContext argumentListContext = argumentsContext.argumentList();
                if (argumentListContext != null) {
                    List<ECMAScriptParser.SingleExpressionContext> singleExpressionContexts = argumentListContext.singleExpression();
                    // Argument text is cut from the raw script by token offsets, so whitespace and
                    // comments inside an argument are kept. getText would drop them.
                    argumentTexts.addAll(singleExpressionContexts.stream().map(singleExpCtx -> getSourceText(singleExpCtx.start, singleExpCtx.stop, script)).collect(Collectors.toList()));
                }
                Logger.debug("'" + methodName + "' method argument texts: '" + argumentTexts + "'");
                Object[] argumentValues;
                if (evaluateArguments) {
                    argumentValues = evaluateArguments(argumentTexts);
                } else {
                    // Without evaluation, each argument is parsed as MongoDB JSON. Text that does
                    // not parse, such as a variable name, becomes null in that position.
                    argumentValues = argumentTexts.stream().map(this::parseJsonValue).collect(Collectors.toList()).toArray();
                }
                Logger.debug("'" + methodName + "' method argument values: '" + Arrays.toString(argumentValues) + "'");

                // Calls are met from the outside in, so adding each one at the front leaves the
                // chain in source order. For db.foo.find(q).sort(s), the chain is find then sort.
                methodCallChain.addFirst(new ShellMethodCall(methodName, argumentValues));
                if (collectionMethodName.equals(methodName)) {
                    if (memberDotExpressionContext.singleExpression() instanceof ECMAScriptParser.MemberDotExpressionContext) {
                        // The collection is expressed like db.foo, so the singleExpression might be db.foo.
                        ECMAScriptParser.MemberDotExpressionContext collectionMemberDotExpressionContext = (ECMAScriptParser.MemberDotExpressionContext) memberDotExpressionContext.singleExpression();
                        ECMAScriptParser.IdentifierNameContext identifierNameContext = collectionMemberDotExpressionContext.identifierName();
                        if (identifierNameContext != null) {
                            TerminalNode identifier = identifierNameContext.Identifier();
                            if (identifier != null) {
                                // For db.foo.find(), the collection name is 'foo'.
                                collectionName = identifierNameContext.Identifier().getText();
                            }
                        }
                    } else if (memberDotExpressionContext.singleExpression() instanceof ECMAScriptParser.MemberIndexExpressionContext) {
                        // The collection is expressed like db['foo'], so the singleExpression might be db['foo'].
                        ECMAScriptParser.MemberIndexExpressionContext memberIndexExpressionContext = (ECMAScriptParser.MemberIndexExpressionContext) memberDotExpressionContext.singleExpression();
                        ECMAScriptParser.ExpressionSequenceContext expressionSequenceContext = memberIndexExpressionContext.expressionSequence();
                        if (expressionSequenceContext != null && !expressionSequenceContext.isEmpty()) {
                            ECMAScriptParser.SingleExpressionContext singleExpressionContext = expressionSequenceContext.singleExpression(0);
                            String argumentText = singleExpressionContext.getText();
                            Logger.debug("index argument text: '" + argumentText + "', class: " + singleExpressionContext.getClass());
                            if (singleExpressionContext instanceof ECMAScriptParser.LiteralExpressionContext) {
                                // Index is simple string literal expression, like db['fruit'].
                                collectionName = StringHelpers.removeQuotes(argumentText);
                                Logger.debug("Literal expression, collection name: '" + collectionName + "'.");
                                break;
                            }

                            // The single expression may be an additive expression.
                            // An additive expression may contain a literal expression.
                            // This could playout like db['f' + 'r' + 'uit'].
                            // Handling of this is rudimentary.
                            boolean isAdditiveExpressionWithLiteralExpressionComponent = false;
                            if (singleExpressionContext instanceof ECMAScriptParser.AdditiveExpressionContext) {
                                ECMAScriptParser.AdditiveExpressionContext additiveExpressionContext = (ECMAScriptParser.AdditiveExpressionContext)singleExpressionContext;
                                final boolean containsLiteralExpression = additiveExpressionContext.singleExpression().stream().anyMatch(sec -> sec instanceof ECMAScriptParser.LiteralExpressionContext);
                                if (containsLiteralExpression) {
                                    // The whole index text becomes one quoted string with its
                                    // single quotes escaped. Example: 'f'+'r' becomes
                                    // '\'f\'+\'r\''. getText has already removed any spaces. The
                                    // true flag passed below makes evaluation return the shell's
                                    // output text instead of parsing it as JSON.
                                    argumentText = "'" + argumentText.replace("'", "\\'") + "'";
                                    isAdditiveExpressionWithLiteralExpressionComponent = true;
                                    Logger.debug("Additive expression containing literal expression, argument text now: '" + argumentText + "'.");
                                }
                            }
                            Object indexValue;
                            if (evaluateArguments) {
                                // Any other index expression, such as a variable, is evaluated in
                                // the shell and its value is used as the name.
                                indexValue = evaluateArgument(argumentText, isAdditiveExpressionWithLiteralExpressionComponent);
                            } else {
                                // Without evaluation, only a JSON-parsable index gives a name.
                                // Anything else gives null, which nullOrToString passes on.
                                indexValue = parseJsonValue(argumentText);
                            }
                            Logger.debug("index value: " + indexValue);

                            collectionName = StringHelpers.nullOrToString(indexValue);
                        }
                    }
                    // The walk stops at the collection method, so the db part is never read as a
                    // chained call.
                    break;
                }
            }

            // Moves one call inward. The cast holds because isCollectionMethodCall checked that
            // each allowed method is called on a call expression.
            argumentsExpressionContext = (ECMAScriptParser.ArgumentsExpressionContext)memberDotExpressionContext.singleExpression();
        }
        
        // collectionName is null when the receiver's name could not be read or evaluated.
        return new CollectionMethodCall(collectionName, methodCallChain);
    }

    /**
     * Wraps the text as the value of a field so a bare value can go through a document parser.
     * Example: '[1,2]' becomes '{result:[1,2]}', and the list is returned. Parse failure returns
     * null, which looks the same as a literal null.
     */
    public Object parseJsonValue(String text) {
        String docText = "{result:" + text + "}";
        try {
            BasicDBObject doc = jsonParser.parse(docText);
            return doc.get("result");
        } catch (JsonParseException e) {
            Logger.debug(e, "Unable to parse '" + text + "'.");
        }
        return null;
    }

    /**
     * getText joins the element's tokens without hidden whitespace. So 'use' alone as a statement
     * matches, while a statement such as 'use;' includes the semicolon and does not.
     */
    public static boolean isSpecialShellCommand(ECMAScriptParser.SourceElementContext sourceElementContext) {
        return SPECIAL_SHELL_METHODS.contains(sourceElementContext.getText());
    }

    /**
     * Applies the same-line rule as getNumAdditionalSourceElementsConsumed, but also adds the
     * absorbed count into the caller's array. The connection is flagged as potentially invalid if
     * the head or any absorbed element is flagged. The command text runs from the head's first
     * token to the last absorbed token, with the original spacing kept. Example: 'use  test' stays
     * 'use  test'.
     */
    public IntelliShellCommand createSpecialCommand(ECMAScriptParser.SourceElementContext currSourceElementContext, int i, List<ECMAScriptParser.SourceElementContext> sourceElementContexts,
                                                    int[] numAdditionalSourceElementsConsumed, IntelliShellExecuteCommand originatingExecuteCommand, int commandNumber) {
        boolean isConnectionPotentiallyInvalid = connectionPotentialInvalidationDetector.isConnectionPotentiallyInvalid(currSourceElementContext);
        ECMAScriptParser.SourceElementContext prevSourceElementContext = currSourceElementContext;
        for (int k = i + 1; k < sourceElementContexts.size(); k++) {
            ECMAScriptParser.SourceElementContext nextSourceElementContext = sourceElementContexts.get(k);
            String textBetweenSourceElements = getSourceTextBetweenElements(prevSourceElementContext.stop, nextSourceElementContext.start, originatingExecuteCommand.getCommandsText());
            if (textBetweenSourceElements.contains("\n")) {
                break;                   
            }
            ++numAdditionalSourceElementsConsumed[0];
            prevSourceElementContext = nextSourceElementContext; 
            // Once one element is flagged, the detector is not asked about the rest.
            if (!isConnectionPotentiallyInvalid && connectionPotentialInvalidationDetector.isConnectionPotentiallyInvalid(nextSourceElementContext)) {
                isConnectionPotentiallyInvalid = true;
            }
        }
        String commandSource = getSourceText(currSourceElementContext.start, prevSourceElementContext.stop, originatingExecuteCommand.getCommandsText());
        return new IntelliShellCommand(commandSource, originatingExecuteCommand, commandNumber, isConnectionPotentiallyInvalid);
    }

    public static boolean isFindCommand(ECMAScriptParser.SourceElementContext sourceElementContext) {
        return isCollectionMethodCall("find", CURSOR_RESULT_METHODS, sourceElementContext);
    }

    /**
     * The three-argument overload is used, so find arguments are always evaluated in the shell. An
     * unparsable output surfaces as IllegalArgumentException to split.
     */
    public IntelliShellFindCommand createFindCommand(ECMAScriptParser.SourceElementContext sourceElementContext,
            IntelliShellExecuteCommand originatingExecuteCommand, int commandNumber) {
        CollectionMethodCall collectionMethodCall = createCollectionMethodCall("find", sourceElementContext, originatingExecuteCommand.getCommandsText());
        String commandSource = getSourceText(sourceElementContext.start, sourceElementContext.stop, originatingExecuteCommand.getCommandsText());
        // The command keeps both the parsed call chain and the exact source text of the statement.
        return new IntelliShellFindCommand(collectionMethodCall, commandSource, originatingExecuteCommand, commandNumber);
    }

    public static boolean isAggregateCommand(ECMAScriptParser.SourceElementContext sourceElementContext) {
        return isCollectionMethodCall("aggregate", BASIC_CURSOR_RESULT_METHODS, sourceElementContext);
    }

    /**
     * Unlike find, this passes the caller's evaluateArguments flag through.
     */
    public IntelliShellAggregateCommand createAggregateCommand(ECMAScriptParser.SourceElementContext sourceElementContext,
                                                               IntelliShellExecuteCommand originatingExecuteCommand, int commandNumber, boolean evaluateArguments) {
        CollectionMethodCall collectionMethodCall = createCollectionMethodCall("aggregate", sourceElementContext, originatingExecuteCommand.getCommandsText(), evaluateArguments);
        String commandSource = getSourceText(sourceElementContext.start, sourceElementContext.stop, originatingExecuteCommand.getCommandsText());
        return new IntelliShellAggregateCommand(collectionMethodCall, commandSource, originatingExecuteCommand, commandNumber);
    }

    /**
     * True for a statement parsed as an empty statement, such as a lone ';'. Elements that are not
     * statements return false.
     */
    public static boolean isEmptyStatement(ECMAScriptParser.SourceElementContext sourceElementContext) {
        return sourceElementContext.statement() != null
                && sourceElementContext.statement().emptyStatement() != null;
    }

    /**
     * The raw source text of the element is sent to the shell as is. Only the
     * connection-invalidation flag is worked out here.
     */
    public IntelliShellCommand createOrdinaryCommand(ECMAScriptParser.SourceElementContext sourceElementContext, IntelliShellExecuteCommand originatingExecuteCommand, int commandNumber) {
        String commandSource = getSourceText(sourceElementContext.start, sourceElementContext.stop, originatingExecuteCommand.getCommandsText());
        boolean isConnectionPotentiallyInvalid = connectionPotentialInvalidationDetector.isConnectionPotentiallyInvalid(sourceElementContext);
        return new IntelliShellCommand(commandSource, originatingExecuteCommand, commandNumber, isConnectionPotentiallyInvalid);
    }

    /**
     * Token stop indexes are inclusive, hence the +1. Tokens at offsets 0 and 7 give substring(0,
     * 8), which covers both ends.
     */
    public static String getSourceText(Token start, Token stop, String sourceText) {
        return sourceText.substring(start.getStartIndex(), stop.getStopIndex() + 1);
    }

    /**
     * Returns the raw text strictly between two tokens, including whitespace and comments. Here
     * start is the earlier element's last token and stop is the later element's first token.
     * Example: in 'use  test', use ends at 2 and test starts at 5, so substring(3, 5) gives the
     * two spaces.
     */
    public static String getSourceTextBetweenElements(Token start, Token stop, String sourceText) {
        return sourceText.substring(start.getStopIndex() + 1, stop.getStartIndex());
    }

    /**
     * Evaluates one expression and returns its value, or null when no value came back.
     */
    public Object evaluateArgument(String argText, boolean returnText) {
        Object[] result = evaluateArguments(Lists.newArrayList(argText), returnText);
        if (result == null || result.length == 0) {
            return null;
        }
        return result[0];
    }

    public Object[] evaluateArguments(List<String> argumentTexts) {
        return evaluateArguments(argumentTexts, false);
    }

    /**
     * Sends one eval command per argument to the MegaShell. Each output callback writes into the
     * slot for its own index, so results keep argument order even if the callbacks finish out of
     * order. The latch starts at the argument count, and each callback counts it down once. An
     * empty list therefore returns an empty array without waiting.
     */
    public Object[] evaluateArguments(List<String> argumentTexts, boolean returnText) {
        final Object[] argumentValues = new Object[argumentTexts.size()];
        // A one-slot holder lets the callbacks record a failure. If several arguments fail, the
        // last recorded output is the one reported.
        final String[] unparsedOutput = new String[1];
        CountDownLatch latch = new CountDownLatch(argumentTexts.size());
        for (int i = 0; i < argumentValues.length; i++) {
            final int idx = i;
            String evalCmd = JavaScript.createEvalCommand(argumentTexts.get(i));
            Logger.debug("arg text " + idx + ": " + evalCmd);
            megaShell.execute(evalCmd, output -> {
                String argText = output.getText();
                if (returnText) {
                    // In text mode, CRLF becomes LF and one trailing newline is removed before the
                    // text is stored. No JSON parsing is tried.
                    argumentValues[idx] = StringHelpers.trimNewLineAtEnd(StringHelpers.convertAllCarridgeReturnLineFeedsToLineFeeds(argText));
                    Logger.debug("Return text selected, arg value: " + argumentValues[idx]);
                } else {
                    String argDocText = "{result:" + argText + "}";
                    try {
                        Logger.debug("Arg doc text: " + argDocText);
                        BasicDBObject argDoc = jsonParser.parse(argDocText);
                        Object argValue = argDoc.get("result");
                        // The exact-class test converts only plain BasicBSONObject values to
                        // BasicDBObject. Subclasses such as BasicDBObject pass through unchanged.
                        if (argValue != null && BasicBSONObject.class.equals(argValue.getClass())) {
                            argValue = new BasicDBObject((BasicBSONObject) argValue);
                        }
                        argumentValues[idx] = argValue;
                        Logger.debug("Arg value: " + argValue + (argValue == null ? "" : " " + argValue.getClass()));
                    } catch (JsonParseException e) {
                        Logger.debug(e, "Unable to parse arg " + idx + " '" + argText + "'.");
                        unparsedOutput[0] = argText;
                    }
                }
                // This count-down runs after both the success and the parse-failure paths, so one
                // unparsable output does not leave await waiting.
                latch.countDown();
                return null;
            }, false);
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Logger.debug(e, "Interrupted whilst waiting on arg evaluation to complete.");
            // Not all arguments are there, so no command is made of them.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted whilst waiting on arg evaluation to complete.", e);
        }
        // Checked only after every output has arrived. split catches this exception and runs the
        // statement as an ordinary command instead.
        if (unparsedOutput[0] != null) {
            throw new IllegalArgumentException("Unable to evaluate an argument: " + unparsedOutput[0]);
        }
        return argumentValues;
    }
}
