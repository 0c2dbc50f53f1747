package t3.utils.userrolemanagement.containers;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import t3.utils.document.Document;

/**
 * A database user with the roles granted to it.
 */
public class User {

    private final String name;
    private final String database;
    private String pwd = "";
    private Document customData;
    private final List<Role> roles = new ArrayList<>();
    private final List<Role> inheritedRoles = new ArrayList<>();

    public User(String name, String database) {
        this.name = name;
        this.database = database;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the database the user is defined in
     */
    public String getDatabase() {
        return database;
    }

    /**
     * @return the password to set, "" to keep the current one
     */
    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = Strings.nullToEmpty(pwd);
    }

    /**
     * @return the custom data, or null if there is none
     */
    public Document getCustomData() {
        return customData;
    }

    public void setCustomData(Document customData) {
        this.customData = customData;
    }

    /**
     * @return the roles granted directly
     */
    public List<Role> getRoles() {
        return roles;
    }

    public void grantRole(Role role) {
        if (!roles.contains(role)) {
            roles.add(role);
        }
    }

    public void addRoles(List<Role> newRoles) {
        for (Role role : newRoles) {
            grantRole(role);
        }
    }

    public void revokeRoles(List<Role> revokedRoles) {
        roles.removeAll(revokedRoles);
    }

    public boolean hasRole(Role role) {
        return roles.contains(role);
    }

    /**
     * @return the roles held directly or through other roles
     */
    public List<Role> getInheritedRoles() {
        return inheritedRoles;
    }

    public void addInheritedRole(Role role) {
        if (!inheritedRoles.contains(role)) {
            inheritedRoles.add(role);
        }
    }
}
