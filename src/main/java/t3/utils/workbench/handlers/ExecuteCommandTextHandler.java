package t3.utils.workbench.handlers;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.mongodb.DBObject;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import javax.script.Invocable;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.internal.ir.Block;
import org.openjdk.nashorn.internal.ir.FunctionNode;
import org.openjdk.nashorn.internal.ir.Statement;
import org.openjdk.nashorn.internal.parser.Parser;
import org.openjdk.nashorn.internal.runtime.Context;
import org.openjdk.nashorn.internal.runtime.ErrorManager;
import org.openjdk.nashorn.internal.runtime.Source;
import org.openjdk.nashorn.internal.runtime.options.Options;

import org.pmw.tinylog.Logger;

import t3.utils.document.Document;
import t3.utils.mongodb.MongoConverter;
import t3.utils.workbench.Command;
import t3.utils.workbench.WorkbenchResult;
import t3.utils.workbench.commands.ExecuteCommandTextCommand;
import t3.utils.workbench.shellobjects.ShellBasicCursorObject;
import t3.utils.workbench.shellobjects.ShellCursorObject;
import t3.utils.workbench.shellobjects.WorkbenchUtils;
import t3.utils.workbench.state.WorkbenchSession;
import t3.utils.workbench.state.WorkbenchState;

/**
 * Evaluates command text in the session's script engine and sorts the value into one
 * WorkbenchResult part, adding any printed output.
 */
public class ExecuteCommandTextHandler implements Function<Command, Void> {

    private final WorkbenchState workbenchState;


    public ExecuteCommandTextHandler(WorkbenchState workbenchState) {
        this.workbenchState = workbenchState;
    }

    @Override
    public Void apply(Command command) {
        // Validate command.
        if (!(command instanceof ExecuteCommandTextCommand)) {
            command.getOnErrorFunction().apply(getClass().getSimpleName() + " does not support execution of commands of type '" + command.getClass() + "'.");
            return null;
        }
        ExecuteCommandTextCommand executeCommandTextCommand = (ExecuteCommandTextCommand) command;

        // validate session
        UUID sessionId = executeCommandTextCommand.getSessionId();
        if (!workbenchState.isSessionOpen(sessionId)) {
            executeCommandTextCommand.getOnErrorFunction().apply("Could not execute command text: no session with id '" + sessionId + "' found.");
            return null;
        }

        // the result that is returned to the caller
        WorkbenchResult workbenchResult = new WorkbenchResult();

        // the output text printed by the script, returned to the caller
        StringWriter textOutput = new StringWriter();

        try {
            // get script engine of the session
            WorkbenchSession workbenchSession = workbenchState.getSession(sessionId);
            // The session's engine keeps script state between calls, so earlier command texts
            // affect later ones.
            ScriptEngine scriptEngine = workbenchSession.getScriptEngine();

            // the script engine is expected to implement Invocable
            Invocable invocable = (Invocable) scriptEngine;

            // have script code printing go into the text output
            scriptEngine.getContext().setWriter(textOutput);

            // eval command text
            Object evalResult = scriptEngine.eval(executeCommandTextCommand.getCommandText());

            Logger.debug("eval result: " + evalResult + (evalResult == null ? "" : (" - " + evalResult.getClass())));

            // Order matters: cursor types are tested before the generic JavaScript object check,
            // which could also match them.
            if (evalResult instanceof ShellCursorObject) {
                workbenchResult.setLiveCollection( (ShellCursorObject) evalResult);
            } else if (evalResult instanceof ShellBasicCursorObject) {
                // Unwind the basic shell cursor into a static collection.
                workbenchResult.setStaticCollection(convertShellBasicCursorObjectToStaticCollection((ShellBasicCursorObject) evalResult, invocable));
            } else if (WorkbenchUtils.isJavaScriptObject(evalResult, invocable)) {
                // a JavaScript object is converted to a DBObject document and returned as a static collection
                workbenchResult.setStaticCollection(convertJavaScriptObjectToStaticCollection(evalResult, invocable));
            } else {
                // Anything else, including null, is passed through unchanged as the other value.
                workbenchResult.setOtherValue(evalResult);
            }

            // Retrieve any output the script printed into 'textOutput'; only set it when there is some.
            String processText = textOutput.toString();
            // An empty capture leaves PROCESS_TEXT out of the parts set.
            if ( !processText.isEmpty() )
                workbenchResult.setProcessText(processText);

        } catch (Exception e) {
            // On failure no result is delivered, and any output printed before the exception is
            // dropped.
            executeCommandTextCommand.getOnErrorFunction().apply("Could not execute command: " + e.getMessage());
            return null;
        }

        // Return result to the caller.
        executeCommandTextCommand.getOnResultFunction().apply(workbenchResult);
        return null;
    }

    /**
     * Iterates the basic shell cursor and converts each of its documents.
     *
     * @param shellBasicCursorObject the cursor to unwind
     * @param invocable the script engine used for conversion
     * @return the converted documents
     */
    public List<Document> convertShellBasicCursorObjectToStaticCollection(ShellBasicCursorObject shellBasicCursorObject, Invocable invocable) {
        // Drains the cursor, so it is exhausted afterwards; an empty cursor gives an empty list.
        List<Document> documents = new ArrayList<>();

        Object doc;
        while (shellBasicCursorObject.hasNext()) {
            doc = shellBasicCursorObject.next();

            // The cast fails with ClassCastException if conversion yields something other than a
            // DBObject.
            DBObject convDoc = (DBObject) WorkbenchUtils.convert(doc, "result", ImmutableSet.of(DBObject.class), invocable);
            documents.add(MongoConverter.convertToDocument(convDoc, ""));
        }

        return documents;
    }

    public List<Document> convertJavaScriptObjectToStaticCollection(Object evalResult, Invocable invocable) {
        // Wraps the single converted object as a one-element collection.
        DBObject convEvalResult = (DBObject) WorkbenchUtils.convert(evalResult, "result", ImmutableSet.of(DBObject.class), invocable); // only accept DBObject

        return Lists.newArrayList(MongoConverter.convertToDocument(convEvalResult, ""));
    }


    /**
     * Debug helper that only parses the text with Nashorn internals and prints each top-level
     * statement to standard output; nothing is executed.
     */
    private void printStatements(String commandText) {
        // parse only, do not execute
        Options options = new Options("nashorn");
        options.set("anon.functions", true);
        options.set("parse.only", true);
        options.set("scripting", true);

        ErrorManager errors = new ErrorManager();
        Context context = new Context(options, errors, Thread.currentThread().getContextClassLoader());
        Source source = Source.sourceFor("commandText", commandText);
        Parser parser = new Parser(context.getEnv(), source, errors);

        // parse the source into the outermost function node
        FunctionNode functionNode = parser.parse();

        // body of the script
        Block block = functionNode.getBody();

        // the statements of the commandText
        List<Statement> statements = block.getStatements();
        statements.forEach(stmt -> System.out.println("stmt: " + stmt + " - " + stmt.getClass()));
    }
}
