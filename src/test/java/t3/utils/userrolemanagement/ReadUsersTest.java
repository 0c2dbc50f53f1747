/*
 * Checks how user data is read and converted. readUsers turns a usersInfo reply from a
 * StandInServer into a UserList with direct and inherited roles and custom data. Both controllers
 * must also convert custom data to JSON and back without changing it, and must reject broken JSON.
 */
package t3.utils.userrolemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.utils.json.JsonParseException;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

public class ReadUsersTest {
    @Test
    @SuppressWarnings("unchecked")
    public void readsUsersFromAUsersInfoReply() throws Exception {
        StandInServer server = StandInServer.start(0, null);
        MongoClient client = new MongoClient(StandInServer.HOST, server.getPort());
        try {
            DB db = client.getDB("shop");
            // The role clerk inherits read, and ann is granted clerk. This gives the reply one
            // direct role and one inherited role to tell apart.
            db.command(new BasicDBObject("createRole", "clerk").append("privileges", Arrays.asList())
                    .append("roles", Arrays.asList("read")));
            db.command(new BasicDBObject("createUser", "ann").append("pwd", "x")
                    .append("customData", new BasicDBObject("team", "red")).append("roles", Arrays.asList("clerk")));
            // With showPrivileges the reply also carries the inherited roles checked below.
            CommandResult reply = db.command(new BasicDBObject("usersInfo", "ann").append("showPrivileges", true));
            // A role entry without a name and a database, which readUsers leaves out.
            ((List<Object>) ((DBObject) ((List<?>) reply.get("users")).get(0)).get("roles")).add("bad");
            UserList users = new UserList();
            UserManagementControllerMongoDB_2_6.readUsers(reply, "shop", users);
            User ann = users.getUser("ann");
            assertEquals("shop", ann.getDatabase());
            assertEquals("red", ann.getCustomData().getField("team").getValue());
            // getRoles lists only the direct grant. The "bad" entry added to the reply is dropped,
            // and the role gets its database from the reply.
            assertEquals(Arrays.asList(new Role("clerk", "shop")), ann.getRoles());
            // The inherited list holds clerk and the read role that clerk brings in, in that
            // order.
            assertEquals(Arrays.asList(new Role("clerk", "shop"), new Role("read", "shop")), ann.getInheritedRoles());
            // Only users present in the reply are added; bob was never created.
            assertNull(users.getUser("bob"));
        } finally {
            client.close();
            server.shutdown();
        }
    }

    @Test
    public void customDataRoundTripsThroughJson() throws Exception {
        for (UserManagementController controller : Arrays.asList(new UserManagementControllerMongoDB_2_6(),
                new UserManagementControllerMongoDB_2_4())) {
            User user = new User("ann", "shop");
            // A user with no custom data yields an empty object printed over two lines.
            assertEquals("{\n}", controller.getCustomDataJson(user));
            user.setCustomData(controller.validateCustomData("{\"team\": \"red\", \"level\": 3, \"tags\": [\"a\", \"b\"]}"));
            String json = controller.getCustomDataJson(user);
            // Parsing the printed JSON and printing it again must give the identical text, so the
            // format is a fixed point.
            user.setCustomData(controller.validateCustomData(json));
            assertEquals(json, controller.getCustomDataJson(user));
            // assertEquals compares Objects here, so the number must come back as an Integer 3,
            // not a Long or a Double.
            assertEquals(3, user.getCustomData().getField("level").getValue());
            // A truncated object must raise JsonParseException from validateCustomData for both
            // controllers.
            try {
                controller.validateCustomData("{\"team\": ");
                fail("accepted broken JSON");
            } catch (JsonParseException expected) {
            }
        }
    }
}
