// Stand-in for a MongoDB server in this project's runs and tests: serves de.bwaldvogel:mongo-java-server's
// wire handlers with the StandInBackend on 127.0.0.1, as a program (main) or in-process (start/shutdown).
package stubs.server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import de.bwaldvogel.mongo.MongoBackend;
import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.exception.MongoServerException;
import de.bwaldvogel.mongo.wire.MongoDatabaseHandler;
import de.bwaldvogel.mongo.wire.MongoExceptionHandler;
import de.bwaldvogel.mongo.wire.MongoWireMessageEncoder;
import de.bwaldvogel.mongo.wire.MongoWireProtocolHandler;
import de.bwaldvogel.mongo.wire.MongoWireReplyEncoder;
import de.bwaldvogel.mongo.wire.ReplyFlag;
import de.bwaldvogel.mongo.wire.bson.BsonDecoder;
import de.bwaldvogel.mongo.wire.message.ClientRequest;
import de.bwaldvogel.mongo.wire.message.MessageHeader;
import de.bwaldvogel.mongo.wire.message.MongoQuery;
import de.bwaldvogel.mongo.wire.message.MongoReply;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

/**
 * A running stand-in MongoDB server bound to 127.0.0.1.
 * <p>
 * It uses mongo-java-server's own wire handlers (as its {@code MongoServer} does) and adds what driver 2.14.3
 * sends that they lack: the legacy OP_GET_MORE and OP_KILL_CURSORS messages, the legacy OP_INSERT,
 * OP_UPDATE and OP_DELETE messages (which the driver sends to a server older than 2.6), and a query-failure
 * reply for a failing query instead of a closed socket.
 * <p>
 * Usage: {@code StandInServer [--port 27017] [--replSet <name>] [--auth] [--version24]}.
 */
public final class StandInServer {

    /** The only address the stand-in binds to. */
    public static final String HOST = "127.0.0.1";

    /** How the stand-in behaves beyond a plain standalone server. */
    public enum Option {
        /**
         * Access control on: a connection must log in (SCRAM-SHA-1) as a user of {@code admin.system.users}
         * before other commands and queries; while there is no user, {@code createUser} on {@code admin} is
         * allowed (the localhost exception).
         */
        AUTH,
        /**
         * Report a 2.4 server in {@code buildinfo}: driver 2.14.3 then keeps users in {@code <db>.system.users}
         * and sends legacy write messages, and the 2.6 user and role commands do not exist.
         */
        VERSION_24
    }

    private static final AtomicInteger REPLY_IDS = new AtomicInteger();

    private final StandInBackend backend;
    private final String replSetName;
    private final EventLoopGroup bossGroup = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
    private final EventLoopGroup workerGroup = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
    private final ChannelGroup clients = new DefaultChannelGroup(workerGroup.next());
    private Channel channel;

    private StandInServer(String replSetName, Set<Option> options) {
        this.backend = new StandInBackend(replSetName, options);
        this.replSetName = replSetName;
    }

    /**
     * Starts a stand-in server on 127.0.0.1.
     *
     * @param port the port, or 0 for a free one
     * @param replSetName replica-set name to report in {@code ismaster}, or {@code null} for a standalone server
     * @param options the modes to run in
     */
    public static StandInServer start(int port, String replSetName, Option... options) {
        Set<Option> modes = EnumSet.noneOf(Option.class);
        modes.addAll(List.of(options));
        if (modes.containsAll(EnumSet.allOf(Option.class))) {
            throw new IllegalArgumentException("The 2.4 mode has no SCRAM-SHA-1 login, so it cannot run with auth on");
        }
        StandInServer server = new StandInServer(replSetName, modes);
        try {
            server.bind(port);
        } catch (RuntimeException e) {
            server.shutdown();
            throw e;
        }
        return server;
    }

    /** Starts a standalone stand-in server on a free loopback port. */
    public static StandInServer start() {
        return start(0, null);
    }

    private void bind(int port) {
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.TCP_NODELAY, Boolean.TRUE)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new MongoWireReplyEncoder(), new MongoWireMessageEncoder(),
                                new LegacyOpsDecoder(backend), new QueryFailureHandler(backend, clients),
                                new MongoExceptionHandler());
                    }
                });
        channel = bootstrap.bind(HOST, port).syncUninterruptibly().channel();
        backend.setHostAndPort(HOST + ":" + getPort());
    }

    public InetSocketAddress getAddress() {
        return (InetSocketAddress) channel.localAddress();
    }

    public int getPort() {
        return getAddress().getPort();
    }

    /** Returns the replica-set name it reports, or {@code null} when standalone. */
    public String getReplSetName() {
        return replSetName;
    }

    /** Returns {@code mongodb://127.0.0.1:<port>}, with {@code /?replicaSet=<name>} when it reports a set. */
    public String getConnectionString() {
        String uri = "mongodb://" + HOST + ":" + getPort();
        return replSetName == null ? uri : uri + "/?replicaSet=" + replSetName;
    }

    /** Closes the listening socket and the connections and drops the stored data. */
    public void shutdown() {
        if (channel != null) {
            channel.close().syncUninterruptibly();
        }
        clients.close().syncUninterruptibly();
        bossGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS).syncUninterruptibly();
        workerGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS).syncUninterruptibly();
        backend.close();
    }

    private static MessageHeader replyHeader(int requestId) {
        return new MessageHeader(REPLY_IDS.incrementAndGet(), requestId);
    }

    /**
     * Decodes the wire protocol, serves OP_GET_MORE and OP_KILL_CURSORS through the backend, and hands
     * OP_INSERT, OP_UPDATE and OP_DELETE to it as the equivalent write commands (they have no reply; the
     * driver asks {@code getlasterror} for the outcome).
     */
    private static final class LegacyOpsDecoder extends MongoWireProtocolHandler {

        private static final int OP_UPDATE = 2001;
        private static final int OP_INSERT = 2002;
        private static final int OP_GET_MORE = 2005;
        private static final int OP_DELETE = 2006;
        private static final int OP_KILL_CURSORS = 2007;

        private final StandInBackend backend;

        LegacyOpsDecoder(StandInBackend backend) {
            this.backend = backend;
        }

        @Override
        protected ClientRequest decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
            if (in.readableBytes() < 16) {
                return null;
            }
            int length = in.getIntLE(in.readerIndex());
            int opCode = in.getIntLE(in.readerIndex() + 12);
            if (opCode != OP_GET_MORE && opCode != OP_KILL_CURSORS && opCode != OP_INSERT && opCode != OP_UPDATE
                    && opCode != OP_DELETE) {
                return super.decode(ctx, in);
            }
            if (in.readableBytes() < length) {
                return null;
            }
            ByteBuf message = in.readSlice(length);
            int requestId = message.getIntLE(4);
            message.skipBytes(20); // header and the flags or reserved int32
            if (opCode == OP_INSERT || opCode == OP_UPDATE || opCode == OP_DELETE) {
                legacyWrite(ctx.channel(), opCode, message);
            } else if (opCode == OP_KILL_CURSORS) {
                int count = message.readIntLE();
                List<Long> cursorIds = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    cursorIds.add(message.readLongLE());
                }
                backend.closeCursors(cursorIds);
            } else {
                String namespace = BsonDecoder.decodeCString(message);
                int numberToReturn = message.readIntLE();
                long cursorId = message.readLongLE();
                ctx.channel().writeAndFlush(getMore(ctx.channel(), requestId, namespace, numberToReturn, cursorId));
            }
            return null;
        }

        /** Reads an OP_INSERT, OP_UPDATE or OP_DELETE after its first int32 and runs it as a write command. */
        private void legacyWrite(Channel channel, int opCode, ByteBuf message) {
            int flags = message.getIntLE(16); // OP_INSERT's flags; the others have a reserved int32 there
            String namespace = BsonDecoder.decodeCString(message);
            int dot = namespace.indexOf('.');
            String collection = namespace.substring(dot + 1);
            Document command;
            if (opCode == OP_INSERT) {
                List<Document> documents = new ArrayList<>();
                while (message.isReadable()) {
                    documents.add(BsonDecoder.decodeBson(message));
                }
                command = new Document("insert", collection).append("documents", documents)
                        .append("ordered", (flags & 1) == 0);
            } else {
                flags = message.readIntLE();
                Document selector = BsonDecoder.decodeBson(message);
                if (opCode == OP_UPDATE) {
                    Document update = new Document("q", selector).append("u", BsonDecoder.decodeBson(message))
                            .append("upsert", (flags & 1) != 0).append("multi", (flags & 2) != 0);
                    command = new Document("update", collection).append("updates", List.of(update));
                } else {
                    Document delete = new Document("q", selector).append("limit", (flags & 1) != 0 ? 1 : 0);
                    command = new Document("delete", collection).append("deletes", List.of(delete));
                }
            }
            backend.legacyWrite(channel, namespace.substring(0, dot), command);
        }

        @SuppressWarnings("unchecked")
        private MongoReply getMore(Channel channel, int requestId, String namespace, int numberToReturn,
                long cursorId) {
            int dot = namespace.indexOf('.');
            // A numberToReturn of 0 asks here for every remaining document of the cursor in one
            // reply, while a real server caps each batch by its size.
            int batchSize = numberToReturn == 0 ? Integer.MAX_VALUE : Math.abs(numberToReturn);
            Document command = new Document("getMore", cursorId)
                    .append("collection", namespace.substring(dot + 1))
                    .append("batchSize", batchSize);
            Document response = backend.handleCommand(channel, namespace.substring(0, dot), "getMore", command);
            Document cursor = (Document) response.get("cursor");
            if (cursor == null) {
                return new MongoReply(replyHeader(requestId), List.of(), 0, ReplyFlag.CURSOR_NOT_FOUND);
            }
            QueryResult batch = backend.batch((List<Document>) cursor.get("nextBatch"), ((Number) cursor.get("id")).longValue(),
                    numberToReturn < 0);
            return new MongoReply(replyHeader(requestId), batch.collectDocuments(), batch.getCursorId());
        }
    }

    /**
     * Answers a failing query with a query-failure reply, as a real server does, instead of closing the socket,
     * and hands the {@code $cmd.sys.killop} query to the backend.
     */
    private static final class QueryFailureHandler extends MongoDatabaseHandler {

        private final MongoBackend backend;

        QueryFailureHandler(MongoBackend backend, ChannelGroup clients) {
            super(backend, clients);
            this.backend = backend;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ClientRequest request) {
            try {
                // The served package takes every $cmd collection for a command and rejects this one.
                if (request instanceof MongoQuery && ((MongoQuery) request).getCollectionName().equals("$cmd.sys.killop")) {
                    QueryResult result = backend.handleQuery((MongoQuery) request);
                    ctx.channel().writeAndFlush(new MongoReply(replyHeader(request.getHeader().getRequestID()),
                            result.collectDocuments(), 0));
                    return;
                }
                super.channelRead0(ctx, request);
            } catch (MongoServerException e) {
                if (!(request instanceof MongoQuery)) {
                    throw e;
                }
                Document error = new Document("$err", e.getMessageWithoutErrorCode());
                if (e instanceof MongoServerError) {
                    error.put("code", ((MongoServerError) e).getCode());
                }
                int requestId = request.getHeader().getRequestID();
                ctx.channel().writeAndFlush(new MongoReply(replyHeader(requestId), error, ReplyFlag.QUERY_FAILURE));
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = 27017;
        String replSetName = null;
        List<Option> options = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--replSet") && i + 1 < args.length) {
                replSetName = args[++i];
            } else if (args[i].equals("--auth")) {
                options.add(Option.AUTH);
            } else if (args[i].equals("--version24")) {
                options.add(Option.VERSION_24);
            } else {
                System.err.println("usage: StandInServer [--port <port>] [--replSet <name>] [--auth] [--version24]");
                System.exit(2);
            }
        }
        StandInServer server = start(port, replSetName, options.toArray(new Option[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println("Stand-in MongoDB server listening on " + HOST + ":" + server.getPort()
                + (replSetName == null ? "" : " (replica set " + replSetName + ")") + (options.isEmpty() ? "" : " " + options));
        new CountDownLatch(1).await();
    }
}
