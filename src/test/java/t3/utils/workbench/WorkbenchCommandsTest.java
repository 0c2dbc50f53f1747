/*
 * Drives the workbench command handlers end to end against a MongoDB-protocol server started once
 * for the class. Each test opens shell sessions with CreateSessionCommand, runs script text with
 * ExecuteCommandTextCommand and checks the WorkbenchResult parts or the error messages. Every
 * command goes through one DefaultCommandExecutor whose handlers share one WorkbenchState, so a
 * session opened by one command is found by the next. Errors from all commands land in one list:
 * open and run require it to be empty, while fail and the bus-error test remove each expected
 * message so later checks start clean.
 */
package t3.utils.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.docsview.mongodb.DocsViewControllerMongo;
import t3.utils.document.Document;
import t3.utils.workbench.WorkbenchResult.Part;
import t3.utils.workbench.commands.CloseSessionCommand;
import t3.utils.workbench.commands.CreateSessionCommand;
import t3.utils.workbench.commands.ExecuteCommandTextCommand;
import t3.utils.workbench.commands.IsExecutableCommand;
import t3.utils.workbench.registry.WorkbenchCommandsRegistry;
import t3.utils.workbench.shellobjects.ShellCursorObject;
import t3.utils.workbench.state.WorkbenchState;

public class WorkbenchCommandsTest {
    private static StandInServer server;
    private static ConnectionManager manager;
    private static Connection connection;

    /**
     * Instance fields, so JUnit 4 gives each test a fresh state, executor and error list; only the
     * server, manager and connection are shared across tests.
     */
    private final WorkbenchState state = new WorkbenchState();
    private final DefaultCommandExecutor executor = new DefaultCommandExecutor();
    private final List<String> errors = new ArrayList<>();

    @BeforeClass
    public static void connect() throws Exception {
        // Later URIs and expected messages read the port through getPort rather than using a fixed
        // number.
        server = StandInServer.start(0, null);
        manager = new ConnectionManagerMongo();
        connection = manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort()));
    }

    @AfterClass
    public static void disconnect() {
        manager.closeConnection(connection);
        server.shutdown();
    }

    @Before
    public void registerHandlers() {
        // Binding the handlers to this test's state is what lets state.isSessionOpen see sessions
        // created through the executor.
        executor.registerCommands(new WorkbenchCommandsRegistry(state));
    }

    /**
     * Error callback for every command: it keeps the message for the helpers to assert on and
     * returns null to fit the Void callback type.
     */
    private Void error(String message) {
        errors.add(message);
        return null;
    }

    private UUID open(String database) {
        UUID id = UUID.randomUUID();
        // The test fails at once if creation reported an error or the new id is not recorded as
        // open.
        executor.execute(new CreateSessionCommand(id, connection, database, null, this::error));
        assertEquals(new ArrayList<>(), errors);
        assertTrue(state.isSessionOpen(id));
        return id;
    }

    private WorkbenchResult run(UUID id, String text) {
        // A one-element array is used because the lambda may only write through an effectively
        // final variable; it is read right after execute returns, so a callback that had not run
        // yet would show up as null.
        WorkbenchResult[] result = new WorkbenchResult[1];
        executor.execute(new ExecuteCommandTextCommand(id, text, r -> {
            result[0] = r;
            return null;
        }, this::error));
        assertEquals(new ArrayList<>(), errors);
        return result[0];
    }

    private String fail(UUID id, String text) {
        // The success callback throws, so text expected to fail cannot pass quietly; exactly one
        // error must arrive, and removing it keeps the list empty for the next open or run.
        executor.execute(new ExecuteCommandTextCommand(id, text, r -> {
            throw new AssertionError("no error: " + r);
        }, this::error));
        assertEquals(1, errors.size());
        return errors.remove(0);
    }

    private static List<Document> documents(WorkbenchResult result) {
        // Exactly one part is allowed, so a live cursor or plain value here fails the test.
        assertEquals(EnumSet.of(Part.STATIC_COLLECTION), result.getParts());
        return result.getStaticCollection();
    }

    private static Object value(WorkbenchResult result) {
        assertEquals(EnumSet.of(Part.OTHER_VALUE), result.getParts());
        return result.getOtherValue();
    }

    @Test
    public void runsShellScriptsInSessions() throws Exception {
        UUID id = open("wb");
        ObjectId oid = new ObjectId();
        // ISODate, NumberLong, NumberInt and a regex literal must reach the server as Date, Long,
        // Integer and Pattern, which the next lines check on the stored document.
        run(id, "db.c.insert({_id: ObjectId('" + oid + "'), a: 1, d: ISODate('2020-01-02T03:04:05Z'), n: NumberLong(5), i: NumberInt('7'), r: /x/i})");
        run(id, "db.c.insert([{a: 2}, {a: 3}])");
        DBObject stored = ((MongoClient) connection.getClient()).getDB("wb").getCollection("c").findOne(oid);
        assertEquals(Arrays.asList(Date.class, Long.class, Integer.class, Pattern.class), Arrays.asList(stored.get("d").getClass(), stored.get("n").getClass(), stored.get("i").getClass(), stored.get("r").getClass()));
        // 2020-01-01T00:00Z is 1577836800 s; adding 86400 for one day and 11045 for 03:04:05 gives
        // 1577934245 s, that is 1577934245000 ms.
        assertEquals(1577934245000L, ((Date) stored.get("d")).getTime());

        WorkbenchResult live = run(id, "db.c.find({a: {$gt: 1}}).sort({a: -1}).limit(2)");
        assertEquals(EnumSet.of(Part.LIVE_COLLECTION), live.getParts());
        ShellCursorObject cursor = live.getLiveCollection();
        assertEquals("c", cursor.getCollectionName());
        // A find chain is not run by the shell but returned as its recorded calls, with find's
        // absent projection recorded as null.
        assertEquals("[find[{ \"a\" : { \"$gt\" : 1}}, null], sort[{ \"a\" : -1}], limit[2]]", cursor.getMethodCalls().toString());
        // Replaying the recorded calls on the real collection: of a = 1, 2, 3 only 2 and 3 pass
        // $gt 1, and sorted descending and limited to 2 they come back as 3 then 2 with nothing
        // after.
        DBCursor replayed = new DocsViewControllerMongo(null).createFindCursor(cursor.getMethodCalls(), ((MongoClient) connection.getClient()).getDB("wb").getCollection("c"));
        assertEquals(Arrays.asList(3, 2), Arrays.asList(replayed.next().get("a"), replayed.next().get("a")));
        assertFalse(replayed.hasNext());

        // Only a = 1 and a = 2 pass $lt 3.
        assertEquals(2, documents(run(id, "db.c.aggregate([{$match: {a: {$lt: 3}}}])")).size());
        Document one = documents(run(id, "db.c.findOne({a: 1})")).get(0);
        assertEquals(oid, one.getIdField().getValue());
        assertEquals(5L, one.getField("n").getValue());
        assertEquals(((Date) stored.get("d")), one.getField("d").getValue());
        assertEquals(3, value(run(id, "db.c.count()")));
        // distinct comes back as one document whose children are the values 1, 2 and 3.
        assertEquals(3, documents(run(id, "db.c.distinct('a')")).get(0).getNumChildren());
        // Collection names come as one document keyed by index, so field "0" holds the first name.
        assertEquals("c", documents(run(id, "db.getCollectionNames()")).get(0).getField("0").getValue());
        WorkbenchResult printed = run(id, "print('x')");
        // Printed text goes to the process text and leaves the value null.
        assertEquals("x\n", printed.getProcessText());
        assertEquals(null, printed.getOtherValue());
        // The value of a script is its last expression, so the var statement before it does not
        // change the result.
        assertEquals(2, value(run(id, "var v = 1; 1 + 1")));
        assertTrue(fail(id, "nosuch.call()").startsWith("Could not execute command: ReferenceError: \"nosuch\" is not defined"));

        UUID second = open("wb");
        // Sessions keep separate scopes: v, declared in the first session, is undefined in the
        // second yet still 1 in the first.
        assertEquals("undefined", value(run(second, "typeof v")));
        assertEquals(1, value(run(id, "v")));

        executor.execute(new CloseSessionCommand(id, this::error));
        // Closing one session leaves the other one open.
        assertFalse(state.isSessionOpen(id));
        assertTrue(state.isSessionOpen(second));
    }

    @Test
    public void aLaterFindLeavesAnEarlierChainAlone() {
        UUID id = open("wb");
        // x keeps the chain from the first find; building a second chain on the same collection
        // variable must not add its find or skip to x.
        ShellCursorObject cursor = run(id, "var c = db.c; var x = c.find({a: 1}); c.find({a: 2}).skip(1); x").getLiveCollection();
        assertEquals("[find[{ \"a\" : 1}, null]]", cursor.getMethodCalls().toString());
    }

    @Test
    public void dataSizeTakesAnIntAndMapReduceReachesTheServerWithAndWithoutOptions() {
        UUID id = open("wb");
        run(id, "db.m.insert({a: 1})");
        // The stand-in reports the size as an int
        assertTrue(value(run(id, "db.m.dataSize()")) instanceof Long);
        // The stand-in has no mapreduce command; both forms get as far as sending it
        String noCommand = "Could not execute command: { \"serverUsed\" : \"127.0.0.1:" + server.getPort() + "\" , \"ok\" : 0.0 , \"errmsg\" : \"no such command: 'mapreduce'\"";
        // The two-argument form and the form with an options document must both fail with the
        // server's missing-command reply, not earlier inside the shell.
        assertTrue(fail(id, "db.m.mapReduce(function () { emit(this.a, 1); }, function (k, v) { return 1; })").startsWith(noCommand));
        assertTrue(fail(id, "db.m.mapReduce(function () { emit(this.a, 1); }, function (k, v) { return 1; }, {query: {a: 1}})").startsWith(noCommand));
    }

    @Test
    public void reportsBusErrorsThroughTheErrorCallbacks() {
        UUID id = open("wb");
        // Reusing an open session id is refused through the error callback instead of replacing
        // the session.
        executor.execute(new CreateSessionCommand(id, connection, "wb", null, this::error));
        assertEquals("Could not create session with id '" + id + "': a session with that id is already open.", errors.remove(0));
        List<Boolean> executable = new ArrayList<>();
        // Text "1" is executable and null is not; results are collected in call order.
        for (String text : new String[] { "1", null }) {
            executor.execute(new IsExecutableCommand(id, text, r -> {
                executable.add(r);
                return null;
            }, this::error));
        }
        assertEquals(Arrays.asList(true, false), executable);

        UUID unknown = UUID.randomUUID();
        assertEquals("Could not execute command text: no session with id '" + unknown + "' found.", fail(unknown, "1"));
        executor.execute(new CloseSessionCommand(unknown, this::error));
        assertEquals("Could not close session. No session found for '" + unknown + "'.", errors.remove(0));
        // A fresh executor has no handlers, so the command is reported through its own error
        // callback instead of throwing.
        new DefaultCommandExecutor().execute(new CloseSessionCommand(id, this::error));
        assertEquals("No handler was found for command type '" + CloseSessionCommand.class + "'.", errors.remove(0));
        try {
            // Registering a registry a second time on the same executor throws, and the message
            // names CreateSessionCommand's type.
            executor.registerCommands(new WorkbenchCommandsRegistry(state));
            throw new AssertionError("registered twice");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("A handler is already registered for command type '" + CreateSessionCommand.class + "'"));
        }
    }
}
