package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;

/**
 * The users read from a database.
 */
public class UserList {

    private final List<User> users = new ArrayList<>();

    public void addUser(User user) {
        users.add(user);
    }

    /**
     * Replace the users with those of another list.
     */
    public void copyFrom(UserList other) {
        users.clear();
        users.addAll(other.users);
    }

    /**
     * @return the user with the name, or null
     */
    public User getUser(String name) {
        for (User user : users) {
            if (user.getName().equals(name)) {
                return user;
            }
        }
        return null;
    }

    public List<User> getUsers() {
        return users;
    }
}
