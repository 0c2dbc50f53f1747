package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A role: a name in a database, its privileges and the roles it inherits from. Two roles are equal
 * when name and database are.
 */
public class Role {

    public enum RoleTypes {
        BUILTIN,
        USER
    }

    private String name;
    private String database;
    private RoleTypes roleType;
    private final List<Privilege> privileges = new ArrayList<>();
    private final List<Privilege> inheritedPrivileges = new ArrayList<>();
    private final List<Role> roles = new ArrayList<>();
    private final List<Role> indirectRoles = new ArrayList<>();

    public Role() {
    }

    public Role(String name, String database) {
        this.name = name;
        this.database = database;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    /**
     * @return whether the role is built in or user-defined, null if unknown
     */
    public RoleTypes getRoleType() {
        return roleType;
    }

    public void setRoleType(RoleTypes roleType) {
        this.roleType = roleType;
    }

    public List<Privilege> getPrivileges() {
        return privileges;
    }

    /**
     * @return the privileges the role has through the roles it inherits from
     */
    public List<Privilege> getInheritedPrivileges() {
        return inheritedPrivileges;
    }

    /**
     * @return the roles this role inherits from directly
     */
    public List<Role> getRoles() {
        return roles;
    }

    /**
     * @return all roles this role inherits from, directly or not
     */
    public List<Role> getIndirectRoles() {
        return indirectRoles;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Role)) {
            return false;
        }
        Role role = (Role) other;
        return Objects.equals(name, role.name) && Objects.equals(database, role.database);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, database);
    }
}
