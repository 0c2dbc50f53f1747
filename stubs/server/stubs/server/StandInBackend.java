// Stand-in for a MongoDB server in this project's runs and tests: the memory backend of
// de.bwaldvogel:mongo-java-server plus what the project's driver (mongo-java-driver 2.14.3) needs from it.
package stubs.server;

import java.util.ArrayList;
import java.util.List;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.exception.MongoServerException;
import de.bwaldvogel.mongo.wire.message.MongoQuery;
import io.netty.channel.Channel;

/**
 * Memory backend that answers every failing command with {@code ok: 0} (commands sent as OP_QUERY
 * otherwise drop the socket), answers the inline {@code aggregate} form (no {@code cursor}) with
 * {@code result}, honours a negative {@code numberToReturn} in queries, keeps users in
 * {@code admin.system.users} ({@code createUser}, {@code usersInfo}) and, when given a replica-set
 * name, reports itself in {@code ismaster} as the primary of a one-member set.
 */
public class StandInBackend extends MemoryBackend {

    private final String replSetName;
    private volatile String hostAndPort;

    /**
     * @param replSetName replica-set name to report, or {@code null} for a standalone server
     */
    public StandInBackend(String replSetName) {
        this.replSetName = replSetName;
    }

    /** Sets the {@code host:port} the server is bound to, which {@code ismaster} names as its member. */
    void setHostAndPort(String hostAndPort) {
        this.hostAndPort = hostAndPort;
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        try {
            if (command.equalsIgnoreCase("ismaster") || command.equals("hello")) {
                return isMaster(channel, databaseName, query);
            }
            if (command.equalsIgnoreCase("aggregate") && !query.containsKey("cursor")
                    && !query.containsKey("explain")) {
                return inlineAggregate(channel, databaseName, command, query);
            }
            if (command.equals("createUser")) {
                return createUser(databaseName, query);
            }
            if (command.equals("usersInfo")) {
                return usersInfo(databaseName, query);
            }
            return super.handleCommand(channel, databaseName, command, query);
        } catch (RuntimeException e) {
            return errorResponse(e);
        }
    }

    /** Answers a negative {@code numberToReturn} (the driver's negative limit) with one batch and no cursor. */
    @Override
    public QueryResult handleQuery(MongoQuery query) {
        QueryResult result = super.handleQuery(query);
        if (query.getNumberToReturn() >= 0) {
            return result;
        }
        if (result.getCursorId() != 0) {
            closeCursors(List.of(result.getCursorId()));
        }
        List<Document> documents = result.collectDocuments();
        return new QueryResult(documents.subList(0, Math.min(documents.size(), -query.getNumberToReturn())), 0);
    }

    private Document isMaster(Channel channel, String databaseName, Document query) {
        Document response = super.handleCommand(channel, databaseName, "ismaster", query);
        if (replSetName != null) {
            response.put("setName", replSetName);
            response.put("setVersion", 1);
            response.put("hosts", List.of(hostAndPort));
            response.put("primary", hostAndPort);
            response.put("me", hostAndPort);
            response.put("ismaster", Boolean.TRUE);
            response.put("secondary", Boolean.FALSE);
        }
        return response;
    }

    /** Runs the pipeline through the server's own aggregation and answers in the pre-3.6 inline form. */
    private Document inlineAggregate(Channel channel, String databaseName, String command, Document query) {
        Document withCursor = new Document(query);
        withCursor.put("cursor", new Document());
        Document reply = super.handleCommand(channel, databaseName, command, withCursor);
        Document cursor = (Document) reply.get("cursor");
        Document response = new Document("result", cursor.get("firstBatch"));
        response.put("ok", 1.0);
        return response;
    }

    /** The collection {@code admin.system.users}, created when missing. */
    private MongoCollection<?> users() {
        MongoDatabase admin = resolveDatabase("admin");
        MongoCollection<?> users = admin.resolveCollection("system.users", false);
        return (users != null) ? users : admin.createCollectionOrThrowIfExists("system.users");
    }

    private Document createUser(String databaseName, Document query) {
        String name = (String) query.get("createUser");
        Document user = new Document("_id", databaseName + "." + name);
        user.put("user", name);
        user.put("db", databaseName);
        user.put("roles", query.getOrDefault("roles", List.of()));
        user.putIfNotNull("customData", query.get("customData"));
        users().insertDocuments(List.of(user));
        return new Document("ok", 1.0);
    }

    /** Lists the users named by {@code usersInfo}: 1 for all of the database, a name, or {user, db}. */
    private Document usersInfo(String databaseName, Document query) {
        Object which = query.get("usersInfo");
        Document filter = new Document("db", databaseName);
        if (which instanceof String) {
            filter.put("user", which);
        } else if (which instanceof Document) {
            filter.put("user", ((Document) which).get("user"));
            filter.put("db", ((Document) which).get("db"));
        }
        List<Document> found = new ArrayList<>();
        for (Document user : users().handleQuery(filter)) {
            Document info = new Document(user);
            info.remove("credentials");
            info.put("inheritedRoles", user.get("roles"));
            found.add(info);
        }
        Document response = new Document("users", found);
        response.put("ok", 1.0);
        return response;
    }

    private static Document errorResponse(RuntimeException e) {
        Document response = new Document("ok", 0.0);
        if (e instanceof MongoServerException) {
            response.put("errmsg", ((MongoServerException) e).getMessageWithoutErrorCode());
        } else {
            response.put("errmsg", "Unknown error: " + e.getMessage());
        }
        if (e instanceof MongoServerError) {
            response.put("code", ((MongoServerError) e).getCode());
            response.putIfNotNull("codeName", ((MongoServerError) e).getCodeName());
        }
        return response;
    }
}
