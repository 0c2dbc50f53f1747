/*
 * Runs commands for a MongoDB shell session. Most text goes to a MongoMegaShell process; find and
 * aggregate calls are handled in Java instead, with aggregate running on the connection's client.
 * execute splits the text into commands and feeds them one at a time through a single-permit
 * semaphore, so each command waits for the previous one's output. After every command the
 * isConnectionPotentiallyInvalid flag is updated, and once it is set every later command goes to
 * the shell. Results reach the caller as IntelliShellOutputPart objects through the execute
 * command's result function.
 */
package t3.utils.mongodb.intellishell;

import com.google.common.collect.Lists;
import com.mongodb.AggregationOptions;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.Cursor;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.BasicBSONObject;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.megashell.MongoMegaShell;
import t3.dataman.gui.megashell.ShellOutput;
import t3.utils.JavaScript;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.javascript.parser.Builder;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser;
import t3.utils.workbench.shellobjects.ShellMethodCall;

public class IntelliShellServer {
    private final Connection connection;
    private final MongoMegaShell megaShell;

    /**
     * Shared with the command splitter and also used directly for pass-through text, so both paths
     * apply the same detection.
     */
    private final ConnectionPotentialInvalidationDetector connectionPotentialInvalidationDetector = new ConnectionPotentialInvalidationDetector();

    private final IntelliShellCommandSplitter commandSplitter;

    // the intellishell server will adopt an increasingly pessimistic view on the mongoclient it has at its disposal
    // initially we will execute verbatim the commands we're asked to, in a fast-pipe. However, when either a user-defined
    // function or an exception is used, it may be that the connection we are talking to is changed.
    // this will set the server to a pessimistic mode where commands will be executed one by one, to make sure
    // 'aggregate' and other commands run on the right connection
    private boolean isConnectionPotentiallyInvalid;

    public IntelliShellServer(Connection connection, String db, Function<ShellOutput, Void> onPreambleReceivedCallback, Runnable onProcessTerminatedCallback, String shellExecutablePath) throws Exception {
        this.connection = connection;
        // The shell wrapper is created first because the splitter built below needs it.
        this.megaShell = new MongoMegaShell(connection, db, onPreambleReceivedCallback, onProcessTerminatedCallback, shellExecutablePath);

        this.commandSplitter = new IntelliShellCommandSplitter(megaShell, connectionPotentialInvalidationDetector);
    }

    /**
     * Empty text returns with no callback at all. Pass-through text goes to the shell whole;
     * otherwise each split command is routed by type while the flag is unset. An exception thrown
     * while running a command leaves this method, so the commands after it are not run.
     */
    public void execute(IntelliShellExecuteCommand executeCommand) {
        if (executeCommand.getCommandsText().isEmpty()) {
            return;
        }
        if (executeCommand.isPassDirectlyToShell()) {
            executeDirectlyInShell(executeCommand);
            checkIfConnectionIsPotentiallyInvalid(executeCommand);
        } else {
            List<IntelliShellCommand> individualCommands = commandSplitter.split(executeCommand);
            if (individualCommands.isEmpty()) {
                // actually a comment or something
                executeNullCommand(executeCommand);
                return;
            }

            // One permit per call. Find and aggregate give it back before returning, while an
            // ordinary command holds it until its shell output arrives, so the next acquire in
            // this loop waits for that output.
            Semaphore semaphore = new Semaphore(1);
            // once a command may have changed the connection, all following commands go through the shell
            for (IntelliShellCommand individualCommand : individualCommands) {
                if (isConnectionPotentiallyInvalid) {
                    // the connection may have changed, so let the shell execute the command as it is
                    executeOrdinaryCommand(individualCommand, semaphore);
                } else {
                    // we are sure that everything up until now hasn't touched the connection, so we can
                    // use our custom logic
                    if (individualCommand instanceof IntelliShellFindCommand) {
                        executeFindCommand((IntelliShellFindCommand) individualCommand, semaphore);
                    } else if (individualCommand instanceof IntelliShellAggregateCommand) {
                        executeAggregateCommand((IntelliShellAggregateCommand) individualCommand, semaphore);
                    } else {
                        executeOrdinaryCommand(individualCommand, semaphore);
                    }
                }
                // Checked after routing, so the command that sets the flag has itself already
                // taken the fast path; only the commands after it go to the shell.
                checkIfConnectionIsPotentiallyInvalid(individualCommand);
            }
        }
    }

    /**
     * The flag only ever goes from false to true; no method of this class sets it back, so it
     * lasts for the life of this server.
     */
    public void checkIfConnectionIsPotentiallyInvalid(IntelliShellCommand individualCommand) {
        if (isConnectionPotentiallyInvalid) {
            return;
        }
        if (individualCommand.isConnectionPotentiallyInvalid()) {
            isConnectionPotentiallyInvalid = true;
        }
    }

    public void checkIfConnectionIsPotentiallyInvalid(IntelliShellExecuteCommand executeCommand) {
        // Pass-through text is never split, so the whole text is parsed as one script and the
        // shared detector judges the resulting program.
        ECMAScriptParser parser = new Builder.Parser(executeCommand.getCommandsText()).build();
        if (connectionPotentialInvalidationDetector.isConnectionPotentiallyInvalid(parser.program())) {
            isConnectionPotentiallyInvalid = true;
        }
    }

    /**
     * No query runs here: the callback receives a live collection built from the command. The
     * permit is returned in finally only if it was taken, so an interrupt during acquire returns
     * none.
     */
    public void executeFindCommand(IntelliShellFindCommand findCommand, Semaphore semaphore) {
        boolean acquired = false;
        try {
            semaphore.acquire();
            acquired = true;
            IntelliShellLiveDocumentCollection liveDocumentCollection = new IntelliShellLiveDocumentCollection(findCommand);
            findCommand.getOriginatingExecuteCommand().getOnResultFunction().apply(liveDocumentCollection);
        } catch (InterruptedException e) {
            Logger.debug(e, "Unable to execute '" + findCommand + "', interrupted.");
            Thread.currentThread().interrupt();
        } finally {
            if (acquired) {
                semaphore.release();
            }
        }
    }

    /**
     * Validation happens before the permit is taken, so a bad chain throws without touching the
     * semaphore. Example: db.c.aggregate([...]).pretty() passes, while a chain starting with find
     * is rejected.
     */
    public void executeAggregateCommand(IntelliShellAggregateCommand aggregateCommand, Semaphore semaphore) {
        if (aggregateCommand == null) {
            throw new IllegalArgumentException("Aggregate command cannot be null.");
        }
        List<ShellMethodCall> methodCallChain = aggregateCommand.getCollectionMethodCall().getMethodCallChain();
        if (methodCallChain == null) {
            throw new IllegalArgumentException("Method call chain cannot be null.");
        }
        if (methodCallChain.isEmpty()) {
            throw new IllegalArgumentException("Method call chain cannot be empty.");
        }
        ShellMethodCall aggregateCall = methodCallChain.get(0);
        if (!"aggregate".equals(aggregateCall.getMethodName())) {
            throw new IllegalArgumentException("Method call chain must start with aggregate command.");
        }

        boolean acquired = false;
        try {
            semaphore.acquire();
            acquired = true;
            // execute the aggregate query directly on the client of the connection
            MongoClient mongoClient = (MongoClient) connection.getClient();
            DB db = mongoClient.getDB(megaShell.getCurrentDb());
            DBCollection collection = db.getCollection(aggregateCommand.getCollectionMethodCall().getCollectionName());

            List<DBObject> resultDocObjs = null;

            // The argument count picks the form. No arguments gives an empty pipeline. One
            // argument is a single stage document or a list of stages. More than one is either
            // stages passed one by one or a list followed by options.
            int numAggregateParams = aggregateCall.getArgumentValues().size();
            if (numAggregateParams < 1) {
                AggregationOutput aggregationOutput = collection.aggregate(Collections.emptyList());
                resultDocObjs = Lists.newArrayList(aggregationOutput.results());
            } else if (numAggregateParams == 1) {
                Object arg = aggregateCall.getArgumentValues().get(0);
                if (arg instanceof DBObject) {
                    AggregationOutput aggregationOutput = collection.aggregate(Lists.newArrayList(((DBObject) arg)));
                    resultDocObjs = Lists.newArrayList(aggregationOutput.results()); // surely there is some lazy way?
                } else if (arg instanceof List) {
                    // Every list element must be a BasicBSONObject; each is rewrapped as a
                    // BasicDBObject, and the first element of another type aborts with
                    // IllegalArgumentException.
                    List<?> argList = (List) arg;
                    List<DBObject> pipeline = new ArrayList<>(argList.size());
                    for (Object a : argList) {
                        if (a instanceof BasicBSONObject) {
                            pipeline.add(new BasicDBObject((BasicBSONObject) a));
                        } else {
                            throw new IllegalArgumentException("Unsupported pipeline type '" + a.getClass() + "', should be document.");
                        }
                    }
                    AggregationOutput aggregationOutput = collection.aggregate(pipeline);
                    resultDocObjs = Lists.newArrayList(aggregationOutput.results());
                } else {
                    throw new IllegalArgumentException("Unsupported type '" + arg.getClass() + "' of aggregate pipeline parameter.");
                }
            } else {
                // aggregationOptions come at the end
                Object arg = aggregateCall.getArgumentValues().get(0);
                if (arg instanceof DBObject) {
                    List<DBObject> pipeline = Lists.newArrayList(((DBObject) arg));
                    for (int i = 1; i < aggregateCall.getArgumentValues().size(); i++) {
                        arg = aggregateCall.getArgumentValues().get(i);
                        if (arg instanceof BasicBSONObject) {
                            pipeline.add(new BasicDBObject((BasicBSONObject) arg));
                        } else {
                            throw new IllegalArgumentException("Unsupported pipeline type '" + arg.getClass() + "', should be document.");
                        }
                    }
                    AggregationOutput aggregationOutput = collection.aggregate(pipeline);
                    resultDocObjs = Lists.newArrayList(aggregationOutput.results());
                } else if (arg instanceof List) {
                    List<?> argList = (List) arg;
                    List<DBObject> pipeline = new ArrayList<>(argList.size());
                    for (Object a : argList) {
                        if (a instanceof BasicBSONObject) {
                            pipeline.add(new BasicDBObject((BasicBSONObject) a));
                        } else {
                            throw new IllegalArgumentException("Unsupported pipeline type '" + a.getClass() + "', should be document.");
                        }
                    }
                    // more parameters!
                    boolean doExplain = false;
                    AggregationOptions aggregationOptions = null;
                    arg = aggregateCall.getArgumentValues().get(1);
                    // Options apply only when the second argument is a document; otherwise the
                    // pipeline runs plainly.
                    if (arg instanceof DBObject) {
                        DBObject options = (DBObject) arg;
                        AggregationOptions.Builder aggregationOptionsBuilder = AggregationOptions.builder();
                        if (options.containsField("explain")) {
                            // The casts require explain and allowDiskUse to be Boolean values and
                            // cursor.batchSize to be an Integer; other types throw
                            // ClassCastException. explain takes effect only when true.
                            Boolean explain = (Boolean) options.get("explain");
                            if (Boolean.TRUE.equals(explain)) {
                                doExplain = true;
                            }
                        }
                        if (options.containsField("allowDiskUse")) {
                            aggregationOptionsBuilder.allowDiskUse((Boolean) options.get("allowDiskUse"));
                        }
                        if (options.containsField("cursor")) {
                            // batchSize is read only when cursor is itself a document; any other
                            // cursor value is skipped.
                            Object cursor = options.get("cursor");
                            if (cursor instanceof DBObject) {
                                if (((DBObject) cursor).containsField("batchSize")) {
                                    aggregationOptionsBuilder.batchSize((Integer) ((DBObject) cursor).get("batchSize"));
                                }
                            }
                        }
                        aggregationOptions = aggregationOptionsBuilder.build();
                    }
                    // Explain takes precedence over a cursor. doExplain can only be set inside the
                    // options branch, so explainAggregate never receives null options.
                    if (doExplain) {
                        CommandResult commandResult = collection.explainAggregate(pipeline, aggregationOptions);
                        // The explain command result becomes the single result document.
                        resultDocObjs = Lists.newArrayList(commandResult);
                    } else if (aggregationOptions != null) {
                        // The open cursor is handed on, to be read page by page.
                        Cursor cursor = collection.aggregate(pipeline, aggregationOptions);
                        aggregateCommand.getOriginatingExecuteCommand().getOnResultFunction().apply(new IntelliShellLiveCursor(cursor, aggregateCommand, false, null));
                    } else {
                        AggregationOutput aggregationOutput = collection.aggregate(pipeline);
                        resultDocObjs = Lists.newArrayList(aggregationOutput.results());
                    }
                }
            }
            // ok now we have any remaining turns to take on the result docs
            for (int i = 1; i < methodCallChain.size(); i++) {
                ShellMethodCall methodCall = methodCallChain.get(i);
                if ("pretty".equals(methodCall.getMethodName())) {
                    // It is cool.
                    // We want to do that by default anyway.
                } else {
                    // nothing else!
                    throw new IllegalArgumentException("Invalid cursor method '" + methodCall.getMethodName() + "'.");
                }
            }
            // Null only after a live cursor has been handed on.
            if (resultDocObjs != null) {
                List<Document> docs = resultDocObjs.stream().map(dbObj -> MongoConverter.convertToDocument(dbObj, "")).collect(Collectors.toList());
                // Titled "Aggregate" rather than with a pluralised count, with a false flag and no
                // shell output.
                IntelliShellStaticDocumentCollection staticDocumentCollection = new IntelliShellStaticDocumentCollection(docs, "Aggregate", aggregateCommand, false, null);
                aggregateCommand.getOriginatingExecuteCommand().getOnResultFunction().apply(staticDocumentCollection);
            }
        } catch (InterruptedException e) {
            Logger.debug(e, "Unable to execute '" + aggregateCommand + "', interrupted.");
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every exit after the acquire, including a thrown IllegalArgumentException or
            // ClassCastException, which then leaves execute.
            if (acquired) {
                semaphore.release();
            }
        }
    }

    /**
     * Takes the permit now and gives it back only inside the shell callback, after the output has
     * been parsed and delivered; the next command in the loop blocks until then.
     */
    public void executeOrdinaryCommand(IntelliShellCommand ordinaryCommand, Semaphore semaphore) {
        try {
            // we will wait on this... however, we do know that mongo will execute them sequentially anyway..
            // we need to lock until the shell has returned the output.
            semaphore.acquire();
            String cmd = JavaScript.removeNewLinesFromExecutableCode(ordinaryCommand.getSource());
            megaShell.execute(cmd, output -> {
                // Delivering before the release keeps each command's parts ahead of the next
                // command's parts.
                processResult(output, ordinaryCommand);
                semaphore.release();
                return null;
            });
        } catch (InterruptedException e) {
            // No permit was taken, so none is handed back; the commands after it are not run either.
            Logger.debug(e, "Unable to execute '" + ordinaryCommand + "', interrupted.");
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Used when splitting finds no command: a null command built from the request, paired with one
     * empty text part and an empty ShellOutput.
     */
    public void executeNullCommand(IntelliShellExecuteCommand executeCommand) {
        IntelliShellCommand nullCommand = IntelliShellCommand.createNullCommand(executeCommand);
        executeCommand.getOnResultFunction().apply(new IntelliShellProcessText("", nullCommand, new ShellOutput("", 0)));
    }

    /**
     * Parses the shell text into parts and hands each one, in order, to the originating request's
     * result function.
     */
    public void processResult(ShellOutput output, IntelliShellCommand ordinaryCommand) {
        IntelliShellOutputPartParser.parse(output, ordinaryCommand).forEach(result -> {
            ordinaryCommand.getOriginatingExecuteCommand().getOnResultFunction().apply(result);
        });
    }

    /**
     * Sends the whole text unsplit and without the semaphore; the answer arrives as one raw output
     * part.
     */
    public void executeDirectlyInShell(IntelliShellExecuteCommand executeCommand) {
        megaShell.execute(executeCommand.getCommandsText(), output -> {
            processRawResult(output, executeCommand);
            return null;
        });
    }

    public void processRawResult(ShellOutput output, IntelliShellExecuteCommand executeCommand) {
        // Wraps the whole text as a single command carrying the flag's value at the time the
        // output is processed, with its total command count set to 1.
        IntelliShellCommand command = new IntelliShellCommand(executeCommand.getCommandsText(), executeCommand, 1, isConnectionPotentiallyInvalid);
        command.setTotalNumberOfCommands(1);
        IntelliShellRawShellOutput rawShellOutput = new IntelliShellRawShellOutput(output, command);
        executeCommand.getOnResultFunction().apply(rawShellOutput);
    }

    public void destroy() {
        megaShell.destroy();
    }

    public MongoMegaShell getMegaShell() {
        return megaShell;
    }

    public boolean isConnectionPotentiallyInvalid() {
        return isConnectionPotentiallyInvalid;
    }
}
