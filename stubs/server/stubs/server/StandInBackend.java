// Stand-in for a MongoDB server in this project's runs and tests: the memory backend of
// de.bwaldvogel:mongo-java-server plus what the project's driver (mongo-java-driver 2.14.3) needs from it.
package stubs.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.backend.ArrayFilters;
import de.bwaldvogel.mongo.backend.InMemoryCursor;
import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.ErrorCode;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.exception.MongoServerException;
import de.bwaldvogel.mongo.oplog.NoopOplog;
import de.bwaldvogel.mongo.wire.BsonConstants;
import de.bwaldvogel.mongo.wire.bson.BsonEncoder;
import de.bwaldvogel.mongo.wire.message.MongoQuery;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

/**
 * Memory backend that answers every failing command with {@code ok: 0} (commands sent as OP_QUERY
 * otherwise drop the socket), answers the inline {@code aggregate} form (no {@code cursor}) with
 * {@code result}, ends each query reply's batch at 16 MiB, honours a negative {@code numberToReturn} in
 * queries, runs the user and role commands ({@link StandInUsers}) and, when given a replica-set name,
 * reports itself in {@code ismaster} as the primary of a one-member set.
 * <p>
 * With {@link StandInServer.Option#AUTH} a connection must log in ({@link StandInLogin}) before anything but
 * the handshake and the login commands. With {@link StandInServer.Option#VERSION_24} {@code buildinfo}
 * reports 2.4.14, the user and role commands do not exist, and writes to {@code <db>.system.users} are
 * applied to that collection.
 */
public class StandInBackend extends MemoryBackend {

    /** What a connection may run before it has logged in, in lower case. */
    private static final Set<String> OPEN_COMMANDS =
            Set.of("ismaster", "hello", "buildinfo", "saslstart", "saslcontinue", "getnonce");
    private static final String SYSTEM_USERS = "system.users";

    private final String replSetName;
    private final boolean version24;
    private final StandInUsers users = new StandInUsers(this);
    private final StandInLogin login;
    /** The getlasterror answer to each connection's last legacy write, until its next command. */
    private final Map<Channel, Document> lastLegacyWrites = new ConcurrentHashMap<>();
    private volatile String hostAndPort;

    /**
     * @param replSetName replica-set name to report, or {@code null} for a standalone server
     * @param options the modes to run in
     */
    public StandInBackend(String replSetName, Set<StandInServer.Option> options) {
        this.replSetName = replSetName;
        this.version24 = options.contains(StandInServer.Option.VERSION_24);
        this.login = options.contains(StandInServer.Option.AUTH) ? new StandInLogin(users) : null;
    }

    /** Sets the {@code host:port} the server is bound to, which {@code ismaster} names as its member. */
    void setHostAndPort(String hostAndPort) {
        this.hostAndPort = hostAndPort;
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        Document lastLegacyWrite = lastLegacyWrites.remove(channel);
        try {
            checkLoggedIn(channel, databaseName, command, query);
            if (command.equalsIgnoreCase("getlasterror") && lastLegacyWrite != null) {
                return lastLegacyWrite;
            }
            if (command.equalsIgnoreCase("ismaster") || command.equals("hello")) {
                return isMaster(channel, databaseName, query);
            }
            if (version24 && command.equalsIgnoreCase("buildinfo")) {
                Document response = new Document("version", "2.4.14");
                response.put("versionArray", List.of(2, 4, 14, 0));
                response.put("ok", 1.0);
                return response;
            }
            if (command.equalsIgnoreCase("aggregate") && !query.containsKey("cursor")
                    && !query.containsKey("explain")) {
                return inlineAggregate(channel, databaseName, command, query);
            }
            if (StandInUsers.COMMANDS.contains(command)) {
                if (version24) {
                    throw new MongoServerError(ErrorCode.CommandNotFound, "no such cmd: " + command);
                }
                return users.handleCommand(databaseName, command, query);
            }
            if (command.equals("saslStart") && login != null) {
                return login.saslStart(channel, databaseName, query);
            }
            if (command.equals("saslContinue") && login != null) {
                return login.saslContinue(channel, query);
            }
            if (version24 && SYSTEM_USERS.equals(query.get(command))
                    && (command.equals("insert") || command.equals("update") || command.equals("delete"))) {
                return writeSystemUsers(databaseName, command, query);
            }
            return super.handleCommand(channel, databaseName, command, query);
        } catch (RuntimeException e) {
            return errorResponse(e);
        }
    }

    /**
     * Runs a legacy OP_INSERT, OP_UPDATE or OP_DELETE, given as the equivalent write command, and keeps
     * its outcome in the form {@code getlasterror} reports it.
     */
    @SuppressWarnings("unchecked")
    void legacyWrite(Channel channel, String databaseName, Document command) {
        String name = command.keySet().iterator().next();
        Document reply = handleCommand(channel, databaseName, name, command);
        Document result = new Document("n", name.equals("insert") ? 0 : reply.getOrDefault("n", 0));
        List<Document> writeErrors = (List<Document>) reply.get("writeErrors");
        Document error = (writeErrors != null && !writeErrors.isEmpty()) ? writeErrors.get(0) : reply;
        result.put("err", error.get("errmsg"));
        result.putIfNotNull("code", error.get("code"));
        List<Document> upserted = (List<Document>) reply.get("upserted");
        if (name.equals("update")) {
            result.put("updatedExisting", upserted == null && ((Number) result.get("n")).intValue() > 0);
            result.putIfNotNull("upserted", upserted == null ? null : upserted.get(0).get("_id"));
        }
        result.put("ok", 1.0);
        lastLegacyWrites.put(channel, result);
    }

    /** Refuses a query before the connection has logged in, as a server with access control does. */
    @Override
    public QueryResult handleQuery(MongoQuery query) {
        if (login != null && !login.isLoggedIn(query.getChannel())) {
            throw new MongoServerError(13, "Unauthorized", "not authorized for query on " + query.getFullCollectionName());
        }
        if (query.getCollectionName().equals("$cmd.sys.killop")) {
            // No operation of the stand-in runs long enough to be killed: the reply is the one a
            // server gives to a kill request.
            return new QueryResult(List.of(new Document("info", "attempting to kill op")), 0);
        }
        if (query.getQuery().containsKey("$explain")) {
            return explain(query);
        }
        return limitedQuery(query);
    }

    /** Reports the request that asks for the current operations: the one operation running while it is answered. */
    @Override
    public Collection<Document> getCurrentOperations(MongoQuery query) {
        // A real server numbers operations itself. Here the opid is the wire request id of this
        // query.
        Document op = new Document("opid", query.getHeader().getRequestID());
        op.put("active", Boolean.TRUE);
        op.put("op", "query");
        op.put("ns", query.getFullCollectionName());
        op.put("query", query.getQuery());
        op.put("client", String.valueOf(query.getChannel().remoteAddress()));
        return List.of(op);
    }

    /** Answers a query's {@code $explain} modifier with the number of documents the query matches. */
    private QueryResult explain(MongoQuery query) {
        Object filter = query.getQuery().getOrDefault("$query", new Document());
        Document count = new Document("count", query.getCollectionName());
        count.put("query", filter);
        Number n = (Number) super.handleCommand(query.getChannel(), query.getDatabaseName(), "count", count).get("n");
        // The plan is fixed, unlike a real server's. It always names BasicCursor and takes 0 ms,
        // and nscannedObjects repeats the match count instead of the documents scanned.
        Document plan = new Document("cursor", "BasicCursor");
        plan.put("n", n.intValue());
        plan.put("nscannedObjects", n.intValue());
        plan.put("millis", 0);
        return new QueryResult(List.of(plan), 0);
    }

    @Override
    public void handleClose(Channel channel) {
        lastLegacyWrites.remove(channel);
        if (login != null) {
            login.forget(channel);
        }
        super.handleClose(channel);
    }

    /**
     * Refuses a command before the connection has logged in, except the handshake, the login and, while
     * there is no user, creating one in {@code admin} (the localhost exception; the stand-in only listens
     * on 127.0.0.1).
     */
    private void checkLoggedIn(Channel channel, String databaseName, String command, Document query) {
        if (login == null || login.isLoggedIn(channel) || OPEN_COMMANDS.contains(command.toLowerCase())) {
            return;
        }
        if (command.equals("createUser") && databaseName.equals("admin") && !users.hasUsers()) {
            return;
        }
        throw new MongoServerError(13, "Unauthorized",
                "not authorized on " + databaseName + " to execute command " + query.toString(true));
    }

    /** The collection of a database, created when missing. */
    MongoCollection<?> collection(String databaseName, String collectionName) {
        synchronized (this) {
            MongoDatabase database = resolveDatabase(databaseName);
            MongoCollection<?> collection = database.resolveCollection(collectionName, false);
            return (collection != null) ? collection : database.createCollectionOrThrowIfExists(collectionName);
        }
    }

    /** Applies an insert, update or delete command aimed at {@code <db>.system.users}, as a 2.4 server does. */
    @SuppressWarnings("unchecked")
    private Document writeSystemUsers(String databaseName, String command, Document query) {
        MongoCollection<?> systemUsers = collection(databaseName, SYSTEM_USERS);
        Document response = new Document();
        int n = 0;
        if (command.equals("insert")) {
            List<Document> documents = (List<Document>) query.get("documents");
            systemUsers.insertDocuments(documents);
            n = documents.size();
        } else if (command.equals("update")) {
            List<Document> upserted = new ArrayList<>();
            for (Document update : (List<Document>) query.get("updates")) {
                Document result = systemUsers.updateDocuments((Document) update.get("q"), (Document) update.get("u"),
                        ArrayFilters.empty(), Utils.isTrue(update.get("multi")), Utils.isTrue(update.get("upsert")),
                        NoopOplog.get());
                n += ((Number) result.get("n")).intValue();
                if (result.containsKey("upserted")) {
                    upserted.add(new Document("index", upserted.size()).append("_id", result.get("upserted")));
                    n++;
                }
            }
            if (!upserted.isEmpty()) {
                response.put("upserted", upserted);
            }
        } else {
            for (Document delete : (List<Document>) query.get("deletes")) {
                n += systemUsers.deleteDocuments((Document) delete.get("q"), ((Number) delete.get("limit")).intValue());
            }
        }
        response.put("n", n);
        response.put("ok", 1.0);
        return response;
    }

    /**
     * Answers a query in batches of at most 16 MiB, and a negative {@code numberToReturn} (the driver's
     * negative limit) with one batch and no cursor.
     */
    private QueryResult limitedQuery(MongoQuery query) {
        QueryResult result = super.handleQuery(query);
        List<Document> documents = result.collectDocuments();
        if (query.getNumberToReturn() < 0) {
            documents = documents.subList(0, Math.min(documents.size(), -query.getNumberToReturn()));
        }
        return batch(documents, result.getCursorId(), query.getNumberToReturn() < 0);
    }

    /**
     * Ends a reply's batch before the document that would take it past 16 MiB, as a real server does. The
     * documents left out stay first in the cursor, which is closed instead when the batch is the only one.
     */
    QueryResult batch(List<Document> documents, long cursorId, boolean isOnlyBatch) {
        int n = documents.size();
        ByteBuf buffer = Unpooled.buffer();
        try {
            for (int i = 0; i < n; i++) {
                BsonEncoder.encodeDocument(documents.get(i), buffer);
                if (i > 0 && buffer.writerIndex() > BsonConstants.MAX_BSON_OBJECT_SIZE) {
                    n = i;
                    break;
                }
            }
        } finally {
            buffer.release();
        }
        if (cursorId != 0 && isOnlyBatch) {
            closeCursors(List.of(cursorId));
            cursorId = 0;
        }
        if (isOnlyBatch || n == documents.size()) {
            return new QueryResult(documents.subList(0, n), cursorId);
        }
        List<Document> rest = new ArrayList<>(documents.subList(n, documents.size()));
        if (cursorId != 0) {
            rest.addAll(getCursorRegistry().getCursor(cursorId).takeDocuments(Integer.MAX_VALUE));
            closeCursors(List.of(cursorId));
        } else {
            cursorId = getCursorRegistry().generateCursorId();
        }
        getCursorRegistry().add(new InMemoryCursor(cursorId, rest));
        return new QueryResult(documents.subList(0, n), cursorId);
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
