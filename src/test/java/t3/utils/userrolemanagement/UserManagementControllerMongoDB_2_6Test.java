/*
 * Tests the 2.6 user and role controller against one StandInServer with authentication, shared by
 * every test. Before the tests, an anonymous connection creates the first admin user, and all
 * later calls go through the "root" connection logged in as that user. Tests share the server's
 * "shop" database, so each uses its own user and role names and drops what it created. Most calls
 * run their callbacks directly through Outcome; role lookups instead pump the SWT Display while
 * waiting.
 */
package t3.utils.userrolemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static t3.utils.userrolemanagement.Outcome.DIRECT;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.StandInServer;
import t3.utils.Triple;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionManagerException;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Privilege;
import t3.utils.userrolemanagement.containers.Resource;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

public class UserManagementControllerMongoDB_2_6Test {
    private static final ConnectionManager manager = new ConnectionManagerMongo();
    private static final UserManagementControllerMongoDB_2_6 controller = new UserManagementControllerMongoDB_2_6();
    private static StandInServer server;
    private static Connection root;

    private static String uri(String login, String db) {
        return "mongodb://" + login + "127.0.0.1:" + server.getPort() + "/" + db;
    }

    /**
     * Builds a "shop" user with the given password and direct roles.
     */
    private static User user(String name, String pwd, Role... roles) {
        User user = new User(name, "shop");
        user.setPwd(pwd);
        user.addRoles(Arrays.asList(roles));
        return user;
    }

    private static UserList users(Connection connection) throws Exception {
        return (UserList) Outcome.of(o -> controller.getUsers(connection, "shop", o.ok(), o.fail(), DIRECT));
    }

    @SuppressWarnings("unchecked")
    private static Role role(Display display, String name) throws Exception {
        Outcome outcome = new Outcome();
        controller.getRoles(root, "shop", true, true, outcome.ok(), outcome.fail());
        for (Role role : (List<Role>) outcome.get(true, display)) {
            if (role.getName().equals(name)) {
                return role;
            }
        }
        return null;
    }

    @BeforeClass
    public static void startServerWithAuthAndCreateTheFirstUser() throws Exception {
        // Authentication is on, so every later call must use the logged-in root connection.
        server = StandInServer.start(0, null, StandInServer.Option.AUTH);
        // With no user yet, a connection that has not logged in may create the first one in admin.
        Connection anonymous = manager.connect(manager.fromUri(uri("", "")));
        User admin = new User("root", "admin");
        admin.setPwd("secret");
        admin.grantRole(new Role("root", "admin"));
        Outcome.of(o -> controller.addUser(anonymous, "admin", admin, o.ok(), o.fail(), DIRECT));
        manager.closeConnection(anonymous);
        // Logs in against "admin", where root was just created.
        root = manager.connect(manager.fromUri(uri("root:secret@", "admin")));
    }

    @AfterClass
    public static void stopServer() {
        manager.closeConnection(root);
        server.shutdown();
    }

    @Test
    public void managesUsers() throws Exception {
        User ann = user("ann", "pw", new Role("read", "shop"));
        ann.setCustomData(controller.validateCustomData("{\"team\": \"red\"}"));
        // The success callback receives the same User object that was added.
        assertSame(ann, Outcome.of(o -> controller.addUser(root, "shop", ann, o.ok(), o.fail(), DIRECT)));
        User stored = users(root).getUser("ann");
        assertEquals(Arrays.asList(new Role("read", "shop")), stored.getRoles());
        assertEquals("red", stored.getCustomData().getField("team").getValue());

        // An update without a password keeps it and replaces the roles.
        ann.setPwd("");
        // Revokes a copy-free view of ann's own role list, clearing it before readWrite is
        // granted; the update then sends only readWrite.
        ann.revokeRoles(ann.getRoles());
        ann.grantRole(new Role("readWrite", "shop"));
        Outcome.of(o -> controller.updateUser(root, "shop", ann, "ann", o.ok(), o.fail(), DIRECT));
        assertEquals(Arrays.asList(new Role("readWrite", "shop")), users(root).getUser("ann").getRoles());

        List<Role> dbAdmin = Arrays.asList(new Role("dbAdmin", "shop"));
        // grantRoles reports the users it granted to.
        assertEquals(Arrays.asList(ann), Outcome.of(o -> controller.grantRoles(root, Arrays.asList(ann), dbAdmin, o.ok(), o.fail(), DIRECT)));
        Outcome.of(o -> controller.revokeRoles(root, Map.of(ann, Arrays.asList(new Role("readWrite", "shop"))), o.ok(), o.fail(), DIRECT));
        // The controller also updates the local User object: dbAdmin was added and readWrite
        // removed, leaving only dbAdmin.
        assertEquals(dbAdmin, ann.getRoles());
        assertEquals(dbAdmin, users(root).getUser("ann").getRoles());
        List<?> grantees = (List<?>) Outcome.of(o -> controller.getGrantees(root, dbAdmin.get(0), false, o.ok(), o.fail(), DIRECT));
        assertEquals("ann", ((User) grantees.get(0)).getName());

        // Renaming drops the user and creates it again under the new name, which needs a password.
        User anna = user("anna", "", dbAdmin.get(0));
        // A rename with an empty password fails, and the failure message mentions the password.
        assertTrue(((String) Outcome.failureOf(o -> controller.updateUser(root, "shop", anna, "ann", o.ok(), o.fail(), DIRECT))).contains("password"));
        anna.setPwd("pw2");
        Outcome.of(o -> controller.updateUser(root, "shop", anna, "ann", o.ok(), o.fail(), DIRECT));
        assertNull(users(root).getUser("ann"));
        assertEquals(dbAdmin, users(root).getUser("anna").getRoles());

        Outcome.of(o -> controller.dropUsers(root, "shop", Arrays.asList(anna), o.ok(), o.fail(), DIRECT));
        assertNull(users(root).getUser("anna"));
    }

    @Test
    public void createdUserLogsIn() throws Exception {
        Outcome.of(o -> controller.addUser(root, "shop", user("bob", "pw", new Role("read", "shop")), o.ok(), o.fail(), DIRECT));
        Connection bob = manager.connect(manager.fromUri(uri("bob:pw@", "shop")));
        // The login user seen by the connection has just the read role given at creation.
        assertEquals("bob", bob.getCurrentUser().getName());
        assertEquals(Arrays.asList(new Role("read", "shop")), bob.getCurrentUser().getInheritedRoles());
        assertTrue(bob.getDatabaseNames().contains("shop"));
        manager.closeConnection(bob);
        try {
            // A wrong password must surface as an AUTHENTICATION_ERROR, not as a generic
            // connection failure.
            manager.connect(manager.fromUri(uri("bob:wrong@", "shop")));
            fail("logged in with a wrong password");
        } catch (ConnectionManagerException ex) {
            assertEquals(ConnectionManagerException.ErrType.AUTHENTICATION_ERROR, ex.getErrType());
        }
        // Without logging in the server refuses the user commands.
        Connection anonymous = manager.connect(manager.fromUri(uri("", "")));
        String refused = (String) Outcome.failureOf(o -> controller.getUsers(anonymous, "shop", o.ok(), o.fail(), DIRECT));
        // The message is passed to assertTrue so a different refusal text shows up in the failure.
        assertTrue(refused, refused.contains("not authorized"));
        manager.closeConnection(anonymous);
        // Dropping by name only is enough; the User object needs no password or roles.
        Outcome.of(o -> controller.dropUsers(root, "shop", Arrays.asList(new User("bob", "shop")), o.ok(), o.fail(), DIRECT));
    }

    @Test
    public void managesRoles() throws Exception {
        Privilege orders = new Privilege();
        // One collection resource and one cluster resource, so both kinds are written and read
        // back.
        orders.setResource(Resource.CreateResource("shop", "orders"));
        orders.getActionList().add(new Action("find"));
        Privilege cluster = new Privilege();
        cluster.setResource(Resource.CreateClusterResource());
        cluster.getActionList().add(new Action("serverStatus"));
        Role auditor = new Role("auditor", "shop");
        auditor.getPrivileges().addAll(Arrays.asList(orders, cluster));
        auditor.getRoles().add(new Role("read", "shop"));
        Display display = Display.getDefault();
        assertSame(auditor, Outcome.of(o -> controller.createRole(root, auditor, o.ok(), o.fail(), DIRECT)));
        // The role lookup includes built-in roles, marked BUILTIN, next to user-defined ones.
        assertEquals(Role.RoleTypes.BUILTIN, role(display, "read").getRoleType());
        Role stored = role(display, "auditor");
        assertEquals(Role.RoleTypes.USER, stored.getRoleType());
        // Privileges come back in the order created: orders first, then cluster.
        assertEquals("orders", stored.getPrivileges().get(0).getResource().getCollection());
        assertTrue(stored.getPrivileges().get(1).getResource().isCluster());
        // Action descriptions come from the 2.6 catalog.
        assertEquals(controller.getActionDescription("find", "2.6"),
                stored.getPrivileges().get(0).getActionList().get(0).getDescription());
        assertEquals(auditor.getRoles(), stored.getIndirectRoles());
        // Its own two privileges and the one on the database that read gives.
        assertEquals(3, stored.getInheritedPrivileges().size());

        // The Privilege object is still held by auditor, so adding insert here changes what
        // updateRole sends; the stored role then has find and insert.
        orders.getActionList().add(new Action("insert"));
        Outcome.of(o -> controller.updateRole(root, auditor, o.ok(), o.fail(), DIRECT));
        assertEquals(2, role(display, "auditor").getPrivileges().get(0).getActionList().size());

        Outcome.of(o -> controller.deleteRoles(root, Arrays.asList(auditor), o.ok(), o.fail(), DIRECT));
        assertNull(role(display, "auditor"));
    }

    @Test
    public void listsThePrivilegeActionsOfTheServersVersion() {
        // The stand-in reports 5.0.0, so the 3.0 catalog applies.
        List<Action> actions = controller.getAvailableActions(root);
        // The action list follows the server's reported version, so listIndexes appears with a
        // description.
        assertTrue(actions.stream().anyMatch(a -> a.getName().equals("listIndexes") && !a.getDescription().isEmpty()));
        // Descriptions depend on the version given: "find" has one for 2.6.12, listIndexes has
        // none there, and 2.4.14 has none at all.
        assertTrue(controller.getActionDescription("find", "2.6.12").length() > 0);
        assertEquals("", controller.getActionDescription("listIndexes", "2.6.12"));
        assertEquals("", controller.getActionDescription("find", "2.4.14"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reportsServerErrors() throws Exception {
        User carl = user("carl", "pw", new Role("read", "shop"));
        Outcome.of(o -> controller.addUser(root, "shop", carl, o.ok(), o.fail(), DIRECT));
        // Adding the same user twice must fail with the server's "already exists" message.
        assertTrue(((String) Outcome.failureOf(o -> controller.addUser(root, "shop", carl, o.ok(), o.fail(), DIRECT))).contains("already exists"));

        Triple<List<User>, User, String> notGranted = (Triple<List<User>, User, String>) Outcome.failureOf(
                o -> controller.grantRoles(root, Arrays.asList(carl), Arrays.asList(new Role("nosuch", "shop")), o.ok(), o.fail(), DIRECT));
        // A failed grant reports no users done, carl as the one it stopped at, and the message.
        // carl's local roles stay at the one read role.
        assertEquals(Arrays.asList(), notGranted.first);
        assertSame(carl, notGranted.second);
        assertEquals("No role named nosuch@shop", notGranted.third);
        assertEquals(1, carl.getRoles().size());

        // A batch stops at the first failure and reports what was done before it.
        User ghost = new User("ghost", "shop");
        // carl is dropped, the drop stops at ghost, and the second carl is never tried, so the
        // done list holds carl once.
        Triple<List<User>, User, String> notDropped = (Triple<List<User>, User, String>) Outcome.failureOf(
                o -> controller.dropUsers(root, "shop", Arrays.asList(carl, ghost, carl), o.ok(), o.fail(), DIRECT));
        assertEquals(Arrays.asList(carl), notDropped.first);
        assertSame(ghost, notDropped.second);

        Triple<List<Role>, Role, String> notDeleted = (Triple<List<Role>, Role, String>) Outcome.failureOf(
                o -> controller.deleteRoles(root, Arrays.asList(new Role("read", "shop")), o.ok(), o.fail(), DIRECT));
        // Deleting a built-in role fails, and the message says "built-in".
        assertTrue(notDeleted.third, notDeleted.third.contains("built-in"));
    }
}
