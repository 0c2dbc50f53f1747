package t3.utils.userrolemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

public class ReadUsersTest {
    @Test
    public void readsUsersFromAUsersInfoReply() throws Exception {
        StandInServer server = StandInServer.start(0, null);
        MongoClient client = new MongoClient(StandInServer.HOST, server.getPort());
        try {
            DB db = client.getDB("shop");
            db.command(new BasicDBObject("createUser", "ann").append("pwd", "x")
                    .append("customData", new BasicDBObject("team", "red"))
                    .append("roles", java.util.Arrays.asList(new BasicDBObject("role", "read").append("db", "shop"), "bad")));
            UserList users = new UserList();
            UserManagementControllerMongoDB_2_6.readUsers(db.command(new BasicDBObject("usersInfo", "ann").append("showPrivileges", true)), "shop", users);
            User ann = users.getUser("ann");
            assertEquals("shop", ann.getDatabase());
            assertEquals("red", ann.getCustomData().getField("team").getValue());
            // Role entries without a name and a database are left out.
            assertEquals(1, ann.getRoles().size());
            assertEquals("read", ann.getRoles().get(0).getName());
            assertEquals(1, ann.getInheritedRoles().size());
            assertNull(users.getUser("bob"));
        } finally {
            client.close();
            server.shutdown();
        }
    }
}
