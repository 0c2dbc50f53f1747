/*
 * Exercises the 2.4 user controller against a StandInServer started in 2.4 mode, where users live
 * as documents in "shop".system.users. Each controller call is turned into a blocking result by
 * Outcome, with callbacks run directly on the worker thread. After each call the test reads
 * system.users straight through the connection's MongoClient to check what was stored. The steps
 * run in one order: add, update, grant and revoke, rename, drop, and finally a drop on a closed
 * connection that must fail.
 */
package t3.utils.userrolemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static t3.utils.userrolemanagement.Outcome.DIRECT;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.utils.Triple;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

public class UserManagementControllerMongoDB_2_4Test {
    private final UserManagementController controller = new UserManagementControllerMongoDB_2_4();

    /**
     * Fetches the users of "shop" through the controller, so lookups go through the same reading
     * code the program uses.
     */
    private UserList users(Connection connection) throws Exception {
        return (UserList) Outcome.of(o -> controller.getUsers(connection, "shop", o.ok(), o.fail(), DIRECT));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void managesUsersInSystemUsers() throws Exception {
        StandInServer server = StandInServer.start(0, null, StandInServer.Option.VERSION_24);
        ConnectionManager manager = new ConnectionManagerMongo();
        Connection connection = manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort()));
        DBCollection systemUsers = ((MongoClient) connection.getClient()).getDB("shop").getCollection("system.users");
        try {
            // Confirms the server really answers as 2.4 before any 2.4-specific assertions.
            assertEquals("2.4.14", connection.getServerVersion());
            // With these flags the 2.4 controller lists 4 built-in roles for "shop" and 9 for
            // "admin".
            List<Role> builtIn = (List<Role>) Outcome.of(o -> controller.getRoles(connection, "shop", true, false, o.ok(), o.fail()));
            assertEquals(4, builtIn.size());
            assertEquals(Role.RoleTypes.BUILTIN, builtIn.get(0).getRoleType());
            assertEquals(9, ((List<Role>) Outcome.of(o -> controller.getRoles(connection, "admin", true, false, o.ok(), o.fail()))).size());

            User ann = new User("ann", "shop");
            ann.setPwd("pw");
            ann.grantRole(new Role("read", "shop"));
            ann.setCustomData(controller.validateCustomData("{\"team\": \"red\"}"));
            // addUser passes the very User object it was given to the success callback.
            assertSame(ann, Outcome.of(o -> controller.addUser(connection, "shop", ann, o.ok(), o.fail(), DIRECT)));
            DBObject stored = systemUsers.findOne(new BasicDBObject("user", "ann"));
            // The driver stores the MongoDB password digest, md5("ann:mongo:pw").
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest("ann:mongo:pw".getBytes(StandardCharsets.UTF_8))),
                    stored.get("pwd"));
            // Roles are stored as bare names, with no database, and no readOnly field is written.
            assertEquals(Arrays.asList("read"), stored.get("roles"));
            assertEquals("red", ((DBObject) stored.get("customData")).get("team"));
            assertFalse(stored.containsField("readOnly"));
            assertEquals(Arrays.asList(new Role("read", "shop")), users(connection).getUser("ann").getRoles());

            // Changing the password must replace the stored digest, and granting dbAdmin appends
            // it after read.
            ann.setPwd("pw2");
            ann.grantRole(new Role("dbAdmin", "shop"));
            Outcome.of(o -> controller.updateUser(connection, "shop", ann, "ann", o.ok(), o.fail(), DIRECT));
            DBObject updated = systemUsers.findOne(new BasicDBObject("user", "ann"));
            assertEquals(Arrays.asList("read", "dbAdmin"), updated.get("roles"));
            assertFalse(stored.get("pwd").equals(updated.get("pwd")));

            // Granting readWrite and then revoking read leaves dbAdmin followed by readWrite, in
            // grant order.
            Outcome.of(o -> controller.grantRoles(connection, Arrays.asList(ann), Arrays.asList(new Role("readWrite", "shop")), o.ok(), o.fail(), DIRECT));
            Outcome.of(o -> controller.revokeRoles(connection, Map.of(ann, Arrays.asList(new Role("read", "shop"))), o.ok(), o.fail(), DIRECT));
            assertEquals(Arrays.asList("dbAdmin", "readWrite"), systemUsers.findOne(new BasicDBObject("user", "ann")).get("roles"));
            // getGrantees finds ann through the readWrite role just granted.
            List<?> grantees = (List<?>) Outcome.of(o -> controller.getGrantees(connection, new Role("readWrite", "shop"), false, o.ok(), o.fail(), DIRECT));
            assertEquals("ann", ((User) grantees.get(0)).getName());

            // A rename leaves no user under the old name.
            User anna = new User("anna", "shop");
            anna.setPwd("pw3");
            // Passing the old name "ann" with a User named "anna" renames the user.
            Outcome.of(o -> controller.updateUser(connection, "shop", anna, "ann", o.ok(), o.fail(), DIRECT));
            assertNull(users(connection).getUser("ann"));

            Outcome.of(o -> controller.dropUsers(connection, "shop", Arrays.asList(anna), o.ok(), o.fail(), DIRECT));
            assertNull(users(connection).getUser("anna"));
            // After the drop system.users is empty, so no document is left behind under either
            // name.
            assertEquals(0, systemUsers.count());

            // The 2.4 server has no user commands, so the connection's current user stays unknown.
            assertEquals(0.0, ((MongoClient) connection.getClient()).getDB("shop").command("usersInfo").get("ok"));

            // A failure reports the users done and the one it stopped at.
            manager.closeConnection(connection);
            Triple<List<User>, User, String> notDropped = (Triple<List<User>, User, String>) Outcome.failureOf(
                    o -> controller.dropUsers(connection, "shop", Arrays.asList(ann), o.ok(), o.fail(), DIRECT));
            assertEquals(Arrays.asList(), notDropped.first);
            assertSame(ann, notDropped.second);
        } finally {
            // Runs even when an assertion fails, so the server is always shut down.
            manager.closeConnection(connection);
            server.shutdown();
        }
    }
}
