package t3.dataman.gui.megashell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.StandInServer;
import t3.utils.EnvironmentElement;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.DBServerDescription;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.properties.AppProperties;

/**
 * Drives stubs/mongo, the stand-in mongo shell found on the PATH the build sets, against the stand-in server.
 */
public class MongoMegaShellTest {
    private static final long TIMEOUT_S = 60;

    private static StandInServer server;
    private static Connection connection;

    private final BlockingQueue<ShellOutput> preambles = new LinkedBlockingQueue<>();
    private final CountDownLatch terminated = new CountDownLatch(1);

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(0, null);
        ConnectionManagerMongo manager = new ConnectionManagerMongo();
        connection = manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort()));
    }

    @AfterClass
    public static void stopServer() {
        server.shutdown();
    }

    private MongoMegaShell start(Connection connection, String db) throws Exception {
        return new MongoMegaShell(connection, db, output -> {
            preambles.add(output);
            return null;
        }, terminated::countDown, ShellExecutablePath.get());
    }

    private ShellOutput preamble() throws InterruptedException {
        ShellOutput preamble = preambles.poll(TIMEOUT_S, TimeUnit.SECONDS);
        if (preamble == null) {
            fail("no preamble");
        }
        return preamble;
    }

    private static ShellOutput run(MegaShell shell, String code) throws InterruptedException {
        BlockingQueue<ShellOutput> outputs = new LinkedBlockingQueue<>();
        shell.execute(code, output -> {
            outputs.add(output);
            return null;
        });
        return outputs.poll(TIMEOUT_S, TimeUnit.SECONDS);
    }

    private static List<String> names(MegaShell shell, String scope) {
        return shell.getEnvironment().get(scope).stream().map(EnvironmentElement::getName).collect(Collectors.toList());
    }

    /** A connection to 127.0.0.1 at the port, which logs in as "ann" with a wrong password when asked to. */
    private static Connection connectionTo(int port, boolean useAuthentication) {
        ConnectionInfo info = new ConnectionManagerMongo().fromUri("mongodb://127.0.0.1:" + port);
        info.setUseAuthentication(useAuthentication);
        info.setUserName("ann");
        info.setUserPassword("wrong\"\\".toCharArray(), false);
        info.setUserDB("admin");
        Connection connection = new Connection(info, null, null);
        connection.setCurrentServer(new DBServerDescription("127.0.0.1", port));
        return connection;
    }

    @Test
    public void runsCodeAndReportsEachStatementsOutputInOrder() throws Exception {
        MongoMegaShell shell = start(connection, "shop");
        ShellOutput preamble = preamble();
        assertFalse(preamble.isShellProcessFailedToStart());
        assertTrue(preamble.getText(), preamble.getText().contains("connecting to: 127.0.0.1:" + server.getPort() + "/shop\n"));

        BlockingQueue<String> outputs = new LinkedBlockingQueue<>();
        for (String code : new String[] {"db.orders.insert({n: 1})", "db.orders.insert([{n: 2}, {n: 3}])",
                "db.orders.find({}, {_id: 0})", "db.orders.find({n:})", "print('done')"}) {
            shell.execute(code, output -> {
                outputs.add(output.getText());
                return null;
            });
        }
        assertEquals("WriteResult({ \"nInserted\" : 1 })\n", outputs.poll(TIMEOUT_S, TimeUnit.SECONDS));
        assertTrue(outputs.poll(TIMEOUT_S, TimeUnit.SECONDS).contains("\"nInserted\" : 2,"));
        assertEquals("{ \"n\" : 1 }\n{ \"n\" : 2 }\n{ \"n\" : 3 }\n", outputs.poll(TIMEOUT_S, TimeUnit.SECONDS));
        assertTrue(outputs.poll(TIMEOUT_S, TimeUnit.SECONDS).contains("SyntaxError: Expected an operand but found }"));
        assertEquals("done\n", outputs.poll(TIMEOUT_S, TimeUnit.SECONDS));

        shell.destroy();
        assertTrue(terminated.await(TIMEOUT_S, TimeUnit.SECONDS));
        // Code sent to a shell that has ended fails, so a caller does not wait for its output
        assertEquals("The shell has ended.", assertThrows(IllegalStateException.class, () -> run(shell, "print('late')")).getMessage());
    }

    @Test
    public void reportsStatusAndEnvironmentAfterEachCommand() throws Exception {
        MongoMegaShell shell = start(connection, null);
        preamble();
        try {
            ShellStatus status = run(shell, "db.items.insert({a: 1})").getShellStatus();
            assertTrue(status.isStatusOk());
            assertEquals("127.0.0.1:" + server.getPort(), status.getHost());
            assertEquals("mongod", status.getProcess());
            assertEquals(connection.getServerVersion(), status.getVersion());
            assertFalse(status.getVersion().isEmpty());
            assertEquals("", status.getState());
            assertEquals("test", status.getDb());
            assertTrue(shell.getEnvironment().get("root.db").stream().anyMatch(
                    element -> element.getName().equals("items") && element.getType().equals("collection")));

            // Globals whose names start the helper calls' names stay; the helpers do not show.
            run(shell, "var t = 1; t3 = {}; function double(x) { return 2 * x; }");
            List<String> globals = names(shell, "root");
            assertTrue(globals.toString(), globals.containsAll(List.of("t", "t3", "double", "db")));
            assertFalse(globals.toString(), globals.stream().anyMatch(name -> name.startsWith("t3_")));

            assertEquals("switched to db other\n", run(shell, "use other").getText());
            assertEquals("other", shell.getShellStatus().getDb());
            assertFalse(names(shell, "root.db").contains("items"));
        } finally {
            shell.destroy();
        }
    }

    @Test
    public void tellsCompleteFromIncompleteCode() throws Exception {
        MongoMegaShell shell = start(connection, null);
        try {
            assertTrue(shell.isExecutable("db.c.find({a: [1, 2]}).limit(1)"));
            assertTrue(shell.isExecutable("i++"));
            assertTrue(shell.isExecutable("use x"));
            assertTrue(shell.isExecutable("var s = '({['"));
            assertFalse(shell.isExecutable("db.c.find({a: [1, 2"));
            assertFalse(shell.isExecutable("function f() {"));
            assertFalse(shell.isExecutable("var x = 1 +"));
            assertFalse(shell.isExecutable("db.c."));
        } finally {
            shell.destroy();
        }
    }

    @Test
    public void findsTheShellFromTheSettingOrOnThePath() throws Exception {
        AppProperties properties = AppProperties.INSTANCE;
        try {
            assertEquals(new File("stubs/mongo").getAbsolutePath(), ShellExecutablePath.get());
            properties.setUseMegaShellExecutableOnPath(false);
            properties.setMegaShellExecutablePath(" stubs/mongo ");
            assertEquals("stubs/mongo", ShellExecutablePath.get());
            for (String path : new String[] {" ", "stubs/none"}) {
                properties.setMegaShellExecutablePath(path);
                try {
                    ShellExecutablePath.get();
                    fail(path);
                } catch (ShellExecutableNotFoundException e) {
                    assertEquals(path.trim().isEmpty() ? "The shell executable is not defined." :
                            "The shell executable cannot be found.", e.getMessage());
                }
            }
        } finally {
            properties.setUseMegaShellExecutableOnPath(true);
            properties.setMegaShellExecutablePath("");
        }
    }

    @Test
    public void endsWhenTheConnectFails() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        start(connectionTo(port, false), "shop");
        assertTrue(preamble().getText().contains("couldn't connect to server 127.0.0.1:" + port));
        assertTrue(terminated.await(TIMEOUT_S, TimeUnit.SECONDS));
    }

    @Test
    public void logsInWithTheRightPasswordOnly() throws Exception {
        StandInServer authServer = StandInServer.start(0, null, StandInServer.Option.AUTH);
        try {
            MongoClient client = new MongoClient(StandInServer.HOST, authServer.getPort());
            client.getDB("admin").command(new BasicDBObject("createUser", "ann").append("pwd", "secret")
                    .append("roles", Arrays.asList(new BasicDBObject("role", "root").append("db", "admin"))));
            client.close();
            Connection rightPassword = connectionTo(authServer.getPort(), true);
            rightPassword.getConnectionInfo().setUserPassword("secret".toCharArray(), false);
            MongoMegaShell shell = start(rightPassword, "shop");
            assertFalse(preamble().isShellProcessFailedToStart());
            assertEquals("0\n", run(shell, "db.orders.count()").getText());
            shell.destroy();

            start(connectionTo(authServer.getPort(), true), "shop");
            ShellOutput preamble = preamble();
            assertTrue(preamble.isShellProcessFailedToStart());
            assertTrue(preamble.getText().contains("authentication failed"));
            assertTrue(terminated.await(TIMEOUT_S, TimeUnit.SECONDS));
        } finally {
            authServer.shutdown();
        }
    }
}
