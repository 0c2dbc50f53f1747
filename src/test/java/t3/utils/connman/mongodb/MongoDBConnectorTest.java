package t3.utils.connman.mongodb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Arrays;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionManagerException;
import t3.utils.connman.DBReplicaMemberDescription;

public class MongoDBConnectorTest {
    private static StandInServer server;
    private static StandInServer replicaServer;
    private final ConnectionManager manager = new ConnectionManagerMongo();

    @BeforeClass
    public static void startServers() throws Exception {
        server = StandInServer.start(0, null);
        replicaServer = StandInServer.start(0, "rs0");
        for (StandInServer s : Arrays.asList(server, replicaServer)) {
            MongoClient client = new MongoClient(StandInServer.HOST, s.getPort());
            client.getDB("shop").getCollection("orders").insert(new BasicDBObject("n", 1));
            client.getDB("shop").getCollection("orders").createIndex(new BasicDBObject("n", 1));
            client.close();
        }
    }

    @AfterClass
    public static void stopServers() {
        server.shutdown();
        replicaServer.shutdown();
    }

    private Connection connect(String uri) throws ConnectionManagerException {
        Connection connection = manager.connect(manager.fromUri(uri));
        assertTrue(connection.getDatabaseNames().contains("shop"));
        assertEquals("5.0.0", connection.getServerVersion());
        return connection;
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void connectsInEachMode() throws Exception {
        String address = "127.0.0.1:" + server.getPort();
        manager.closeConnection(connect("mongodb://" + address));
        manager.closeConnection(connect("mongodb://" + address + "/?3t.sharded=true&readPreference=secondaryPreferred"));
        // Of two replica members only the preferred one is tried, so the dead one is never reached.
        String dead = "127.0.0.1:" + closedPort();
        Connection preferred = connect("mongodb://" + dead + "," + address + "/?3t.rsConnectTo=preferred&3t.rsPreferredMember=" + address);
        assertEquals(server.getPort(), preferred.getCurrentServer().getPort());
        manager.closeConnection(preferred);
        // Discovery asks the seeds for the set's members and connects to the primary.
        String replica = "127.0.0.1:" + replicaServer.getPort();
        Connection primary = connect("mongodb://" + dead + "," + replica + "/?3t.rsConnectTo=primary");
        assertEquals(replicaServer.getPort(), primary.getCurrentServer().getPort());
        manager.closeConnection(primary);
    }

    @Test
    public void refusedPortFailsWithAConnectionError() throws Exception {
        try {
            manager.connect(manager.fromUri("mongodb://127.0.0.1:" + closedPort()));
            fail("connected to a closed port");
        } catch (ConnectionManagerException ex) {
            assertEquals(ConnectionManagerException.ErrType.CONNECTION_ERROR, ex.getErrType());
        }
    }

    @Test
    public void connectsThroughAnSshTunnel() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        try {
            Connection connection = connect("mongodb://127.0.0.1:" + server.getPort() + "/?3t.ssh=true&3t.sshAddress=127.0.0.1&3t.sshPort="
                    + sshd.getPort() + "&3t.sshUser=tester&3t.sshAuthMode=password&3t.sshPassword=secret");
            assertTrue(connection.getSshSession() != null);
            assertEquals(Arrays.asList("orders"), connection.getCollectionNames("shop", true, null));
            manager.closeConnection(connection);
            try {
                manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort() + "/?3t.ssh=true&3t.sshAddress=127.0.0.1&3t.sshPort="
                        + sshd.getPort() + "&3t.sshUser=tester&3t.sshAuthMode=password&3t.sshPassword=wrong"));
                fail("wrong SSH password accepted");
            } catch (ConnectionManagerException ex) {
                assertEquals(ConnectionManagerException.ErrType.CONNECTION_SSH_ERROR, ex.getErrType());
            }

            // A replica member that fails to connect leaves the shared tunnel open for the other one,
            // whichever of the two is drawn first.
            StandInServer authServer = StandInServer.start(0, null, StandInServer.Option.AUTH);
            MongoClient client = new MongoClient(StandInServer.HOST, authServer.getPort());
            client.getDB("admin").command(new BasicDBObject("createUser", "ann").append("pwd", "secret")
                    .append("roles", Arrays.asList(new BasicDBObject("role", "root").append("db", "admin"))));
            client.close();
            ConnectionInfo info = manager.fromUri("mongodb://ann:secret@127.0.0.1:" + server.getPort() + ",127.0.0.1:" + authServer.getPort()
                    + "/admin?3t.rsConnectTo=preferred&3t.ssh=true&3t.sshAddress=127.0.0.1&3t.sshPort=" + sshd.getPort()
                    + "&3t.sshUser=tester&3t.sshAuthMode=password&3t.sshPassword=secret");
            for (DBReplicaMemberDescription member : info.getReplicaMembers()) {
                member.setPreferred(true);
            }
            for (int i = 0; i < 10; i++) {
                Connection viaTunnel = manager.connect(info);
                assertEquals(authServer.getPort(), viaTunnel.getCurrentServer().getPort());
                manager.closeConnection(viaTunnel);
            }
            authServer.shutdown();
        } finally {
            sshd.stop(true);
        }
    }

    @Test
    public void writesAndReadsUris() {
        String uri = "mongodb://a%2Bb:p%40ss@Host1:27017,Host2:27018/admin?replicaSet=rs&3t.rsConnectTo=preferred&3t.rsPreferredMember=Host2:27018&3t.databases=one,two";
        ConnectionInfo info = manager.fromUri(uri);
        assertEquals("a+b", info.getUserName());
        assertArrayEquals("p@ss".toCharArray(), info.getUserPassword());
        assertEquals(ConnectionInfo.CONNECTION_MODES.REPLICA, info.getConnectionMode());
        assertTrue(info.getReplicaMembers()[1].isPreferred());
        assertArrayEquals(new String[] {"one", "two"}, info.getVisibleDatabases());

        ConnectionInfo again = manager.fromUri(manager.toUri(info, true, true));
        assertEquals("a+b", again.getUserName());
        assertArrayEquals("p@ss".toCharArray(), again.getUserPassword());
        assertEquals(ConnectionInfo.REPLICA_CONNECTION_PREFS.PREFERRED, again.getReplicaConnectionPrefs());
        assertTrue(again.getReplicaMembers()[1].isPreferred());
        assertArrayEquals(new String[] {"one", "two"}, again.getVisibleDatabases());
        assertTrue(manager.toUri(info, false, true).indexOf("p%40ss") < 0);
    }

    @Test
    public void readsDatabaseCollectionAndIndexNames() throws Exception {
        Connection connection = connect("mongodb://127.0.0.1:" + server.getPort() + "/?3t.databases=reports");
        assertTrue(connection.getDatabaseNames().contains("reports"));
        MongoClient client = new MongoClient(StandInServer.HOST, server.getPort());
        client.getDB("newdb").getCollection("c").insert(new BasicDBObject("x", 1));
        client.close();
        manager.refreshDatabaseNames(connection, false);
        assertTrue(connection.getDatabaseNames().contains("newdb"));
        assertEquals(Arrays.asList("orders"), connection.getCollectionNames("shop", true, null));
        assertEquals(Arrays.asList("_id_", "n_1"), manager.getIndexNames(connection, "shop", "orders"));
        manager.closeConnection(connection);
    }
}
