// Stand-in for a MongoDB 2.6 / 3.0 server's user and role management in this project's runs and tests: the
// commands usersInfo, createUser, updateUser, dropUser, grantRolesToUser, revokeRolesFromUser, rolesInfo,
// createRole, updateRole and dropRole on the users and roles kept in admin.system.users and admin.system.roles,
// with the built-in roles and their privileges.
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.backend.ArrayFilters;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.ErrorCode;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.oplog.NoopOplog;

/**
 * The user and role commands. A user is stored as {@code {_id: "<db>.<user>", user, db, credentials, roles,
 * customData}}, a role as {@code {_id: "<db>.<role>", role, db, privileges, roles}}; role references are
 * {@code {role, db}}. Replies list the roles reached through other roles ({@code inheritedRoles}) and, when
 * asked, the privileges they give ({@code inheritedPrivileges}), with the actions on one resource merged.
 */
final class StandInUsers {

    /**
     * MongoDB 2.6 and 3.0 also have dropAllUsersFromDatabase, grantRolesToRole,
     * revokeRolesFromRole, grantPrivilegesToRole, revokePrivilegesFromRole and
     * dropAllRolesFromDatabase; this stub handles none of them.
     */
    static final Set<String> COMMANDS = Set.of("usersInfo", "createUser", "updateUser", "dropUser",
            "grantRolesToUser", "revokeRolesFromUser", "rolesInfo", "createRole", "updateRole", "dropRole");

    private static final String ADMIN = "admin";
    private static final String READ = "collStats,dbHash,dbStats,find,killCursors,listCollections,listIndexes";
    private static final String READ_WRITE = READ + ",convertToCapped,createCollection,createIndex,dropCollection,"
            + "dropIndex,emptycapped,insert,remove,renameCollectionSameDB,update";
    private static final String DB_ADMIN = "bypassDocumentValidation,collMod,collStats,compact,convertToCapped,"
            + "createCollection,createIndex,dbStats,dropCollection,dropDatabase,dropIndex,enableProfiler,"
            + "listCollections,listIndexes,reIndex,renameCollectionSameDB,repairDatabase,storageDetails,validate";
    private static final String USER_ADMIN = "changeCustomData,changePassword,createRole,createUser,dropRole,"
            + "dropUser,grantRole,revokeRole,viewRole,viewUser";
    private static final String CLUSTER_MONITOR = "connPoolStats,getCmdLineOpts,getLog,getParameter,getShardMap,"
            + "hostInfo,inprog,listDatabases,listShards,netstat,replSetGetStatus,serverStatus,shardingState,top";
    private static final String CLUSTER_MANAGER = "addShard,applicationMessage,cleanupOrphaned,flushRouterConfig,"
            + "listShards,removeShard,replSetConfigure,replSetGetStatus,replSetStateChange,resync";
    private static final String HOST_MANAGER = "applicationMessage,closeAllDatabases,connPoolSync,cpuProfiler,"
            + "diagLogging,flushRouterConfig,fsync,invalidateUserCache,killop,logRotate,resync,setParameter,"
            + "shutdown,touch,unlock";

    /**
     * The built-in roles: for each, its privileges as resource and actions pairs, where the resource "db"
     * is the role's database, "any" every database and "cluster" the cluster. The roles after
     * {@code userAdmin} exist only in {@code admin}.
     */
    private static final Map<String, String[]> BUILT_IN = new LinkedHashMap<>();

    static {
        // Each built-in role here has only the db, any or cluster privileges listed. MongoDB's
        // built-in roles also give privileges on particular system collections, such as
        // system.profile for dbAdmin. MongoDB also has an internal __system role, which this stub
        // does not have.
        BUILT_IN.put("read", new String[] {"db", READ});
        BUILT_IN.put("readWrite", new String[] {"db", READ_WRITE});
        BUILT_IN.put("dbAdmin", new String[] {"db", DB_ADMIN});
        BUILT_IN.put("dbOwner", new String[] {"db", READ_WRITE + "," + DB_ADMIN + "," + USER_ADMIN});
        BUILT_IN.put("userAdmin", new String[] {"db", USER_ADMIN});
        BUILT_IN.put("clusterMonitor", new String[] {"cluster", CLUSTER_MONITOR});
        BUILT_IN.put("clusterManager", new String[] {"cluster", CLUSTER_MANAGER});
        BUILT_IN.put("hostManager", new String[] {"cluster", HOST_MANAGER});
        BUILT_IN.put("clusterAdmin", new String[] {"cluster",
                CLUSTER_MONITOR + "," + CLUSTER_MANAGER + "," + HOST_MANAGER + ",dropDatabase"});
        BUILT_IN.put("backup", new String[] {"any", "find,listCollections,listIndexes",
                "cluster", "appendOplogNote,getParameter,listDatabases,serverStatus"});
        BUILT_IN.put("restore", new String[] {"any", "collMod,createCollection,createIndex,dropCollection,insert",
                "cluster", "getParameter"});
        BUILT_IN.put("readAnyDatabase", new String[] {"any", READ, "cluster", "listDatabases"});
        BUILT_IN.put("readWriteAnyDatabase", new String[] {"any", READ_WRITE, "cluster", "listDatabases"});
        BUILT_IN.put("userAdminAnyDatabase", new String[] {"any", USER_ADMIN,
                "cluster", "authSchemaUpgrade,invalidateUserCache,listDatabases"});
        BUILT_IN.put("dbAdminAnyDatabase", new String[] {"any", DB_ADMIN, "cluster", "listDatabases"});
        BUILT_IN.put("root", new String[] {"any", READ_WRITE + "," + DB_ADMIN + "," + USER_ADMIN,
                "cluster", CLUSTER_MONITOR + "," + CLUSTER_MANAGER + "," + HOST_MANAGER + ",dropDatabase"});
    }

    private final StandInBackend backend;

    StandInUsers(StandInBackend backend) {
        this.backend = backend;
    }

    Document handleCommand(String db, String command, Document query) {
        synchronized (this) {
            Object name = query.get(command);
            switch (command) {
                case "usersInfo":
                    return usersInfo(db, name, Utils.isTrue(query.get("showPrivileges")));
                case "createUser":
                    return createUser(db, (String) name, query);
                case "updateUser":
                    return updateUser(db, (String) name, query);
                case "dropUser":
                    users().deleteDocuments(new Document("_id", existingUser(db, (String) name).get("_id")), 1);
                    return ok(new Document());
                case "grantRolesToUser":
                case "revokeRolesFromUser":
                    return changeUserRoles(db, (String) name, roleRefs(db, query.get("roles")),
                            command.equals("grantRolesToUser"));
                case "rolesInfo":
                    return rolesInfo(db, name, Utils.isTrue(query.get("showBuiltinRoles")),
                            Utils.isTrue(query.get("showPrivileges")));
                case "createRole":
                    return createRole(db, (String) name, query);
                case "updateRole":
                    return updateRole(db, (String) name, query);
                default:
                    return dropRole(db, (String) name);
            }
        }
    }

    /** Whether {@code admin.system.users} holds a user. */
    boolean hasUsers() {
        return users().count() > 0;
    }

    /** The stored user, or {@code null}. */
    Document findUser(String name, String db) {
        return first(users(), new Document("_id", db + "." + name));
    }

    private MongoCollection<?> users() {
        return backend.collection(ADMIN, "system.users");
    }

    private MongoCollection<?> roles() {
        return backend.collection(ADMIN, "system.roles");
    }

    private static Document first(MongoCollection<?> collection, Document filter) {
        for (Document document : collection.handleQuery(filter)) {
            return document;
        }
        return null;
    }

    private static Document ok(Document response) {
        response.put("ok", 1.0);
        return response;
    }

    private Document existingUser(String db, String name) {
        Document user = findUser(name, db);
        if (user == null) {
            throw new MongoServerError(11, "UserNotFound", "User " + name + "@" + db + " not found");
        }
        return user;
    }

    private Document createUser(String db, String name, Document query) {
        if (findUser(name, db) != null) {
            throw new MongoServerError(51003, "Location51003", "User \"" + name + "@" + db + "\" already exists");
        }
        // This stub demands a password in every database. MongoDB accepts a user without pwd when
        // the user's database is $external.
        if (!(query.get("pwd") instanceof String)) {
            throw new MongoServerError(ErrorCode.BadValue, "Must provide a 'pwd' field for all user documents");
        }
        Document user = new Document("_id", db + "." + name);
        user.put("user", name);
        user.put("db", db);
        user.put("credentials", StandInLogin.credentials(name, (String) query.get("pwd"),
                Boolean.FALSE.equals(query.get("digestPassword"))));
        user.put("roles", roleRefs(db, query.getOrDefault("roles", List.of())));
        user.putIfNotNull("customData", query.get("customData"));
        users().insertDocuments(List.of(user));
        return ok(new Document());
    }

    private Document updateUser(String db, String name, Document query) {
        Document user = existingUser(db, name);
        Document changed = user.cloneDeeply();
        if (query.get("pwd") instanceof String) {
            changed.put("credentials", StandInLogin.credentials(name, (String) query.get("pwd"),
                    Boolean.FALSE.equals(query.get("digestPassword"))));
        }
        if (query.containsKey("roles")) {
            changed.put("roles", roleRefs(db, query.get("roles")));
        }
        if (query.containsKey("customData")) {
            changed.put("customData", query.get("customData"));
        }
        replace(users(), user, changed);
        return ok(new Document());
    }

    @SuppressWarnings("unchecked")
    private Document changeUserRoles(String db, String name, List<Document> roleRefs, boolean grant) {
        Document user = existingUser(db, name);
        Document changed = user.cloneDeeply();
        Set<Document> roles = new LinkedHashSet<>((List<Document>) user.get("roles"));
        if (grant) {
            roles.addAll(roleRefs);
        } else {
            roles.removeAll(roleRefs);
        }
        changed.put("roles", new ArrayList<>(roles));
        replace(users(), user, changed);
        return ok(new Document());
    }

    private static void replace(MongoCollection<?> collection, Document old, Document changed) {
        collection.updateDocuments(new Document("_id", old.get("_id")), changed, ArrayFilters.empty(), false, false,
                NoopOplog.get());
    }

    /**
     * Lists users: {@code 1} for all users of the database, a name, {@code {user, db}}, or a list of these.
     */
    private Document usersInfo(String db, Object which, boolean showPrivileges) {
        List<Document> found = new ArrayList<>();
        List<?> wanted = (which instanceof List) ? (List<?>) which : List.of(which);
        for (Object one : wanted) {
            Document filter = new Document("db", db);
            if (one instanceof String) {
                filter.put("user", one);
            } else if (one instanceof Document) {
                filter.put("user", ((Document) one).get("user"));
                filter.put("db", ((Document) one).get("db"));
            }
            for (Document user : users().handleQuery(filter)) {
                Document info = new Document(user);
                // Credentials are always removed here. MongoDB includes them when usersInfo is
                // called with showCredentials set.
                info.remove("credentials");
                addInherited(info, showPrivileges);
                found.add(info);
            }
        }
        return ok(new Document("users", found));
    }

    /**
     * Lists roles: {@code 1} for the user-defined roles of the database (and its built-in ones if asked), a
     * name, {@code {role, db}}, or a list of these.
     */
    private Document rolesInfo(String db, Object which, boolean showBuiltIn, boolean showPrivileges) {
        List<Document> found = new ArrayList<>();
        if (which instanceof Number && ((Number) which).intValue() == 1) {
            if (showBuiltIn) {
                for (String name : BUILT_IN.keySet()) {
                    Document role = findRole(new Document("role", name).append("db", db));
                    if (role != null) {
                        found.add(roleInfo(role, showPrivileges));
                    }
                }
            }
            for (Document role : roles().handleQuery(new Document("db", db))) {
                found.add(roleInfo(role, showPrivileges));
            }
        } else {
            for (Document ref : roleRefs(db, (which instanceof List) ? which : List.of(which), false)) {
                Document role = findRole(ref);
                if (role != null) {
                    found.add(roleInfo(role, showPrivileges));
                }
            }
        }
        return ok(new Document("roles", found));
    }

    private Document roleInfo(Document role, boolean showPrivileges) {
        Document info = new Document(role);
        info.remove("_id");
        info.put("isBuiltin", !role.containsKey("_id"));
        if (!showPrivileges) {
            info.remove("privileges");
        }
        addInherited(info, showPrivileges);
        return info;
    }

    private Document createRole(String db, String name, Document query) {
        Document ref = new Document("role", name).append("db", db);
        if (findRole(ref) != null) {
            throw new MongoServerError(51002, "Location51002", "Role \"" + name + "@" + db + "\" already exists");
        }
        if (!(query.get("privileges") instanceof List) || !(query.get("roles") instanceof List)) {
            throw new MongoServerError(ErrorCode.BadValue, "createRole needs the 'privileges' and 'roles' fields");
        }
        Document role = new Document("_id", db + "." + name);
        role.putAll(ref);
        // The privileges are stored as given. MongoDB checks their resources and action names when
        // it creates the role, and it rejects an unknown action.
        role.put("privileges", query.get("privileges"));
        role.put("roles", roleRefs(db, query.get("roles")));
        roles().insertDocuments(List.of(role));
        return ok(new Document());
    }

    private Document updateRole(String db, String name, Document query) {
        Document role = existingCustomRole(db, name);
        Document changed = role.cloneDeeply();
        if (query.get("privileges") instanceof List) {
            changed.put("privileges", query.get("privileges"));
        }
        if (query.get("roles") instanceof List) {
            changed.put("roles", roleRefs(db, query.get("roles")));
        }
        replace(roles(), role, changed);
        return ok(new Document());
    }

    /** Drops a user-defined role and takes it from the users and roles that were granted it. */
    @SuppressWarnings("unchecked")
    private Document dropRole(String db, String name) {
        roles().deleteDocuments(new Document("_id", existingCustomRole(db, name).get("_id")), 1);
        Document ref = new Document("role", name).append("db", db);
        for (MongoCollection<?> holders : Arrays.asList(users(), roles())) {
            for (Document holder : holders.handleQueryAsStream(new Document("roles", ref)).toList()) {
                Document changed = holder.cloneDeeply();
                ((List<Document>) changed.get("roles")).remove(ref);
                replace(holders, holder, changed);
            }
        }
        return ok(new Document());
    }

    private Document existingCustomRole(String db, String name) {
        Document role = findRole(new Document("role", name).append("db", db));
        if (role == null) {
            throw new MongoServerError(31, "RoleNotFound", "Role " + name + "@" + db + " not found");
        }
        if (!role.containsKey("_id")) {
            throw new MongoServerError(ErrorCode.BadValue, "Cannot change or drop the built-in role " + name + "@" + db);
        }
        return role;
    }

    /** The role a reference names: a stored role, a built-in one (without {@code _id}), or {@code null}. */
    private Document findRole(Document ref) {
        String name = (String) ref.get("role");
        String db = (String) ref.get("db");
        String[] builtIn = BUILT_IN.get(name);
        boolean everyDatabase = builtIn != null && builtIn[0].equals("db");
        if (builtIn != null && (everyDatabase || ADMIN.equals(db))) {
            List<Document> privileges = new ArrayList<>();
            for (int i = 0; i < builtIn.length; i += 2) {
                Document resource = builtIn[i].equals("cluster") ? new Document("cluster", true)
                        : new Document("db", builtIn[i].equals("db") ? db : "").append("collection", "");
                privileges.add(new Document("resource", resource)
                        .append("actions", new ArrayList<>(new LinkedHashSet<>(Arrays.asList(builtIn[i + 1].split(","))))));
            }
            return new Document("role", name).append("db", db).append("privileges", privileges).append("roles", List.of());
        }
        return first(roles(), new Document("_id", db + "." + name));
    }

    private List<Document> roleRefs(String db, Object roles) {
        return roleRefs(db, roles, true);
    }

    /**
     * Reads role references, each a name in the given database or {@code {role, db}}; when asked, every
     * role must exist.
     */
    private List<Document> roleRefs(String db, Object roles, boolean mustExist) {
        List<Document> refs = new ArrayList<>();
        for (Object role : (List<?>) roles) {
            Document ref = (role instanceof Document)
                    ? new Document("role", ((Document) role).get("role")).append("db", ((Document) role).get("db"))
                    : new Document("role", role).append("db", db);
            if (mustExist && findRole(ref) == null) {
                throw new MongoServerError(31, "RoleNotFound", "No role named " + ref.get("role") + "@" + ref.get("db"));
            }
            refs.add(ref);
        }
        return refs;
    }

    /**
     * Adds {@code inheritedRoles}, every role reached from the holder's roles (including them), and with
     * privileges {@code inheritedPrivileges}, the privileges of the holder and of those roles.
     */
    @SuppressWarnings("unchecked")
    private void addInherited(Document holder, boolean showPrivileges) {
        Set<Document> reached = new LinkedHashSet<>();
        Map<Document, Set<String>> privileges = new LinkedHashMap<>();
        List<Document> pending = new ArrayList<>((List<Document>) holder.get("roles"));
        addPrivileges(privileges, holder);
        while (!pending.isEmpty()) {
            Document ref = pending.remove(0);
            Document role = findRole(ref);
            if (role != null && reached.add(ref)) {
                addPrivileges(privileges, role);
                pending.addAll((List<Document>) role.get("roles"));
            }
        }
        holder.put("inheritedRoles", new ArrayList<>(reached));
        if (showPrivileges) {
            List<Document> merged = new ArrayList<>();
            privileges.forEach((resource, actions) ->
                    merged.add(new Document("resource", resource).append("actions", new ArrayList<>(actions))));
            holder.put("inheritedPrivileges", merged);
        }
    }

    @SuppressWarnings("unchecked")
    private static void addPrivileges(Map<Document, Set<String>> privileges, Document holder) {
        for (Document privilege : (List<Document>) holder.getOrDefault("privileges", List.of())) {
            privileges.computeIfAbsent((Document) privilege.get("resource"), r -> new LinkedHashSet<>())
                    .addAll((List<String>) privilege.get("actions"));
        }
    }
}
