package t3.utils.connman.mongodb;

import com.google.common.base.Strings;
import com.google.common.net.UrlEscapers;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientException;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.MongoServerSelectionException;
import com.mongodb.MongoSocketException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionInfo.CONNECTION_MODES;
import t3.utils.connman.ConnectionManagerException;
import t3.utils.connman.ConnectionManagerException.ErrType;
import t3.utils.connman.DBReplicaMemberDescription;
import t3.utils.connman.DBReplicaSetDescription;
import t3.utils.connman.DBServerConnector;
import t3.utils.connman.DBServerDescription;
import t3.utils.ssh.Session;
import t3.utils.ssh.SshException;
import t3.utils.userrolemanagement.UserManagementControllerMongoDB_2_6;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * Implements DBServerConnector for MongoDB. The class has no instance fields, only static
 * constants, so one instance can serve any number of connections, and its methods share state only
 * through the Connection and ConnectionInfo objects they are given.
 */
public class MongoDBConnector implements DBServerConnector {

    // MongoDB Extensions
    private static final String URI_3T_SSL_SELF = "3t.sslSelfSignedCerts";
    /**
     * Keys of the extension options that fromUri reads and toUri writes. parse3TOptions
     * lower-cases every key it stores, and extractFromMap lower-cases these constants before the
     * lookup, so "3t.sshAddress" matches "3T.SSHADDRESS" as well.
     */
    private static final String URI_3T_USE_SSH = "3t.ssh";
    private static final String URI_3T_SSH_ADDRESS = "3t.sshAddress";
    private static final String URI_3T_SSH_PORT = "3t.sshPort";
    private static final String URI_3T_SSH_AUTHMODE = "3t.sshAuthMode";
    private static final String URI_3T_SSH_PKPATH = "3t.sshPKPath";
    private static final String URI_3T_SSH_PASSPHRASE = "3t.sshPKPassphrase";
    private static final String URI_3T_SSH_USE_PASSPHRASE = "3t.sshUsePKPassphrase";
    private static final String URI_3T_SSH_PASSWORD = "3t.sshPassword";
    private static final String URI_3T_SSH_USER = "3t.sshUser";
    /**
     * Holds a REPLICA_CONNECTION_PREFS name. fromUri applies it after mapping readPreference, so
     * when both are present this value decides the replica preference.
     */
    private static final String URI_3T_REPLICA_CONNECTION_PREFERENCE = "3t.rsConnectTo";
    /**
     * Compared case-insensitively with each replica member's toString() text, and the first match
     * is flagged as preferred.
     */
    private static final String URI_3T_REPLICA_PREFERRED_MEMBER = "3t.rsPreferredMember";
    /**
     * The value "true" (in any case) switches the parsed settings to SHARD mode, using the single
     * URI host as the router.
     */
    private static final String URI_3T_CONNECT_TO_SHARDED = "3t.sharded";
    /**
     * Holds databases to show even when the server does not list them; fromUri passes the raw text
     * to ConnectionInfo.extractVisibleDatabases.
     */
    private static final String URI_3T_VISIBLE_DBS = "3t.databases";

    /**
     * Connect to one MongoDB server
     *
     * @param targetServer
     * @param sshSession
     * @param connectionInfo
     * @return
     */
    private Connection directConnect(DBServerDescription targetServer, Session sshSession, ConnectionInfo connectionInfo) throws ConnectionManagerException
    {
        // Declared outside the try so that every catch branch can close a client that was created
        // before a later step failed.
        MongoClient client = null;
        MongoClientOptions clientOptions;
        List<MongoCredential> mongoCredentials;
        // Kept in a local so the finally block can overwrite the password characters whether the
        // method succeeds or throws.
        char[] userPwd = null;
        String mongoClientHost = targetServer.getHost();
        int mongoClientPort = targetServer.getPort();
        // activeSession is the tunnel the returned Connection will use. localSshSession is
        // non-null only when this method opened its own tunnel, and only that session is closed on
        // failure, because a session passed in by the caller is shared with other attempts.
        Session activeSession = sshSession;
        Session localSshSession = null;
        Connection connection;

        Logger.debug("Attempting to connect to: {0}", targetServer.toString());

        try {

            if (connectionInfo.isUseSSH()) {
                // Setup the SSH tunnel
                if (null == sshSession) {
                    // No shared session was given, so a tunnel is opened just for this server; a
                    // null result counts as a tunnel failure.
                    localSshSession = Session.Factory.createSession(connectionInfo);
                    if (null == localSshSession) {
                        throw new ConnectionManagerException(
                            connectionInfo.getSshAddress(), connectionInfo.getSshPort(),
                            "Failed to create the SSH tunnel.",
                            ErrType.CONNECTION_SSH_ERROR
                        );
                    }
                    activeSession = localSshSession;
                }
                // The driver is pointed at the local end of a forwarded port. For example, a
                // target of db1:27017 becomes localhost plus the port number that
                // getPortForwarding returns for db1:27017.
                mongoClientPort = activeSession.getPortForwarding(targetServer.getHost(), targetServer.getPort());
                mongoClientHost = "localhost";
            }

            // Setup the credentials
            mongoCredentials = null;
            // Credentials are checked against the configured user database. When authentication is
            // off the list stays null, and the client is built without credentials.
            if (connectionInfo.isUseAuthentication()) {
                userPwd = connectionInfo.getUserPassword();
                MongoCredential cred = MongoCredential.createCredential(
                    connectionInfo.getUserName(),
                    connectionInfo.getUserDB(),
                    userPwd
                );
                mongoCredentials = new ArrayList<>();
                mongoCredentials.add(cred);
            }

            // Setup connection options
            MongoClientOptions.Builder optionsBuilder = new MongoClientOptions.Builder();
            // SSL is enabled by swapping the socket factory. When self-signed certificates are
            // accepted, the factory comes from t3.utils.ssl.SocketFactory; otherwise the
            // platform's default SSL socket factory is used.
            if (connectionInfo.isUseSSL()) {
                SocketFactory socketFactory;

                if (connectionInfo.isAcceptSelfSignedCerts()) {

                    socketFactory = t3.utils.ssl.SocketFactory.getCarelessSocketFactory();

                } else {

                    socketFactory = SSLSocketFactory.getDefault();
                }

                optionsBuilder.socketFactory(socketFactory);
            }

            // The read preference depends on the mode. DIRECT uses primaryPreferred. REPLICA sets
            // secondaryPreferred only for SECONDARY and PREFERRED, so PRIMARY keeps the builder's
            // default. SHARD maps each of its five settings to the driver preference of the same
            // name.
            switch (connectionInfo.getConnectionMode()) {
                case DIRECT:
                    // just connect to the primary if possible
                    // may fallback if needed
                    optionsBuilder.readPreference(ReadPreference.primaryPreferred());
                    break;
                case REPLICA:
                    //overrides readPreference
                    switch (connectionInfo.getReplicaConnectionPrefs()) {
                        case SECONDARY:
                        // The preferred member is not necessarily the primary, so
                        // secondaryPreferred allows reads on it whatever role it holds.
                        case PREFERRED:
                            optionsBuilder.readPreference(ReadPreference.secondaryPreferred());
                            break;
                    }
                    break;
                case SHARD:
                    switch (connectionInfo.getShardReplicaReadPrefs()) {
                        case PRIMARY:
                            optionsBuilder.readPreference(ReadPreference.primary());
                            break;
                        case PRIMARY_PREFERRED:
                            optionsBuilder.readPreference(ReadPreference.primaryPreferred());
                            break;
                        case SECONDARY:
                            optionsBuilder.readPreference(ReadPreference.secondary());
                            break;
                        case SECONDARY_PREFERRED:
                            optionsBuilder.readPreference(ReadPreference.secondaryPreferred());
                            break;
                        case NEAREST:
                            optionsBuilder.readPreference(ReadPreference.nearest());
                            break;
                    }
                    break;
            }

            // Apply other advanced connection options
            optionsBuilder.maxConnectionIdleTime(connectionInfo.getAdvancedMaxConnectionIdleTime());

            clientOptions = optionsBuilder.build();

            // Create the MongoDB client
            ServerAddress host = new ServerAddress(mongoClientHost, mongoClientPort);
            client = new MongoClient(host,
                mongoCredentials,
                clientOptions);

            boolean ok;

            // Test the connection
            if (connectionInfo.isUseAuthentication()) {
                // Runs an explicit authentication with the same password array. A false result
                // raises AUTHENTICATION_ERROR, which the ConnectionManagerException branch below
                // rethrows after cleanup.
                DB userDB = client.getDB(connectionInfo.getUserDB());
                ok = userDB.authenticate(connectionInfo.getUserName(), userPwd);
                if (!ok) {
                    throw new ConnectionManagerException(targetServer, "Authentication failed.", ErrType.AUTHENTICATION_ERROR);
                }
            }

            // Get the current user (if any) via the usersInfo command
            User currentUser = null;
            // Loading the user is best effort. Any failure is only logged at debug level and
            // leaves currentUser null; refreshDatabaseNames then adds only the user database and
            // the visible databases.
            if (connectionInfo.isUseAuthentication())
            {
                try
                {
                    BasicDBObject cmd = new BasicDBObject();
                    // usersInfo with showPrivileges asks for the named user's roles and
                    // privileges. The reply is parsed with the MongoDB 2.6 user format reader into
                    // a UserList, from which the user is looked up by name.
                    cmd.put("usersInfo", connectionInfo.getUserName());
                    cmd.put("showPrivileges", true);
                    
                    DB userDB = client.getDB(connectionInfo.getUserDB());
                    // Forced to the primary, whatever read preference the client was built with.
                    CommandResult result = userDB.command(cmd, ReadPreference.primary());
                    if (result.ok())
                    {
                        UserList userList = new UserList();
                        
                        // Reads the result in the MongoDB 2.6 user format
                        UserManagementControllerMongoDB_2_6.readUsers(result, connectionInfo.getUserDB(), userList);
                        currentUser = userList.getUser(connectionInfo.getUserName());
                    }
                }
                catch (Exception mex)
                {
                    Logger.debug(mex.getMessage());
                }
            }
            
            // The current user must be set before refreshDatabaseNames runs, because that method
            // adds the databases named by the user's inherited roles.
            connection = new Connection(connectionInfo, client, this);
            connection.setSshSession(activeSession);
            connection.setCurrentServer(targetServer);
            connection.setCurrentUser(currentUser);

            // collections are not prefetched here
            refreshDatabaseNames(connection, false);

            // Get server version
            try
            {
                // The version is optional. When buildinfo fails or has no "version" field, the
                // error is only logged and the connection is returned without a server version.
                DB dbAdmin = client.getDB("admin");
                CommandResult buildInfo = dbAdmin.command("buildinfo");
                if (buildInfo != null && buildInfo.containsField("version")) {
                    connection.setServerVersion(((String) buildInfo.get("version")));
                    Logger.debug("Connected to MongoDB server " + connection.getServerVersion());
                }
            }
            catch (Exception ex)
            {
                Logger.error(ex, "Failed to discover the version of the DB (buildinfo didn't work).");
            }

        } catch (SshException sshex) {
            // Every catch branch below follows the same pattern: close the client if it was
            // created, close only a tunnel this method opened, then throw a
            // ConnectionManagerException with an ErrType chosen for the failure.
            if (null != client) {
                client.close();
            }
            if (null != localSshSession) {
                localSshSession.close();
            }
            throw new ConnectionManagerException(
                connectionInfo.getSshAddress(),
                connectionInfo.getSshPort(),
                sshex.getMessage(),
                ErrType.CONNECTION_SSH_ERROR);

        } catch (UnknownHostException ex)
        {
            if (null != client) {
                client.close();
            }
            if (null != localSshSession) {
                localSshSession.close();
            }
            // The host name could not be resolved; this is reported as CONNECTION_ERROR with the
            // target server attached.
            throw new ConnectionManagerException(targetServer, String.format("Unknown Host: %s", ex.getMessage()), ErrType.CONNECTION_ERROR);

        } catch (MongoSocketException ex) {
            if (null != client) {
                client.close();
            }
            if (null != localSshSession) {
                localSshSession.close();
            }
            // MongoSocketException extends MongoException, so it must be caught before the general
            // branch. When the cause's message is exactly "Connection refused", that short text is
            // reported instead of the driver's full message.
            if(ex.getCause() != null)
            {
                if ("Connection refused".equals(ex.getCause().getMessage())) {
                    throw new ConnectionManagerException(targetServer, ex.getCause().getMessage(), ErrType.CONNECTION_ERROR);
                }
            }

            throw new ConnectionManagerException(targetServer, ex.getMessage(), ErrType.CONNECTION_ERROR);
        } catch (MongoException ex) {

            if (null != client) {
                client.close();
            }
            if (null != localSshSession) {
                localSshSession.close();
            }

            // Server errors are classified by the text of the message. An "errmsg" starting with
            // "unauthorized" or "auth fail" becomes AUTHENTICATION_ERROR; any other text becomes
            // CONNECTION_ERROR.
            if (ex.getMessage().contains("\"errmsg\" : \"unauthorized")) {
                throw new ConnectionManagerException(targetServer, String.format("Unauthorized access: %s", ex.getMessage()), ErrType.AUTHENTICATION_ERROR);
            } else if (ex.getMessage().contains("\"errmsg\" : \"auth fail")) {
                throw new ConnectionManagerException(targetServer, String.format("Authentication failed for user name/password: %s", ex.getMessage()), ErrType.AUTHENTICATION_ERROR);
            } else {
                throw new ConnectionManagerException(targetServer, String.format("Connection error has occurred: %s", ex.getMessage()), ErrType.CONNECTION_ERROR);
            }

        } catch (ConnectionManagerException ex) {
            if (null != client) {
                client.close();
            }
            if (null != localSshSession) {
                localSshSession.close();
            }
            // Exceptions that already carry an ErrType, such as the authentication failure above,
            // pass through unchanged after cleanup.
            throw ex;

        } catch (Exception ex) {
            if (null != client) {
                client.close();
            }
            if (null != localSshSession) {
                localSshSession.close();
            }

            throw new ConnectionManagerException(targetServer, String.format("An error occurred while trying to connect: %s", ex.getMessage()), ErrType.CONNECTION_ERROR);
        } finally {
            if (userPwd != null) {
                // Overwrites the array returned by getUserPassword with '0' characters on every
                // path, including success, after the client and the authenticate call have used
                // it.
                Arrays.fill(userPwd, '0');
            }
        }

        Logger.debug("Success connecting to: {0}", targetServer.toString());
        return connection;
    }

    /**
     * Connect to MongoDB
     *
     * @param info
     * @return Connection
     * @throws t3.utils.connman.ConnectionManagerException
     */
    @Override
    public Connection connect(ConnectionInfo info) throws ConnectionManagerException
    {

        Connection connection = null;
        Session sshSession = null;

        // From this point on, we're connecting. First we open an SSH connection if requested:
        try {
            // The tunnel is opened once and shared by every candidate attempt. Because
            // directConnect receives a non-null session, it does not open one of its own, and the
            // winning Connection keeps this session.
            if (info.isUseSSH()) {
                sshSession = Session.Factory.createSession(info);
                if (null == sshSession) {
                    throw new ConnectionManagerException(info.getSshAddress(), info.getSshPort(),
                        "Failed to establish the SSH tunnel.",
                        ErrType.CONNECTION_SSH_ERROR
                    );
                }
            }
        } catch (SshException sshex) {

            if (sshSession != null) {
                sshSession.close();
            }

            throw new ConnectionManagerException(info.getSshAddress(), info.getSshPort(),
                sshex.getMessage(),
                ErrType.CONNECTION_SSH_ERROR
            );
        }

        // A list to keep the candidates for the connection
        List<DBServerDescription> connectionCandidates = null;

        // For direct connection add the provided node to the list:
        switch (info.getConnectionMode()) {
            // The port is stored as text and parsed here. For example, "27017" becomes 27017,
            // while "abc" closes the tunnel and raises CONNECTION_ERROR.
            case DIRECT:
                connectionCandidates = new ArrayList<>(1);
                try {
                    connectionCandidates.add(new DBServerDescription(
                        info.getServer(),
                        Integer.parseInt(info.getPort())));
                } catch (NumberFormatException nfe) {
                    if (sshSession != null) {
                        sshSession.close();
                    }
                    throw new ConnectionManagerException(
                        String.format("The port number %s is invalid.", info.getPort()),
                        ErrType.CONNECTION_ERROR);
                }
                break;
            case REPLICA: // Create a list of possible replicas and detect the connection node
                try {
                    // This may contact the replica set members through the shared tunnel. Its
                    // failures close the tunnel before they are passed on, and any other exception
                    // is wrapped as CONNECTION_ERROR.
                    connectionCandidates = selectReplicaSetMembers(sshSession, info);
                } catch (ConnectionManagerException ex) {
                    if (sshSession != null) {
                        sshSession.close();
                    }
                    throw ex;
                } catch (Exception ex) {
                    if (sshSession != null) {
                        sshSession.close();
                    }
                    throw new ConnectionManagerException(
                        String.format("An error occurred while trying to connect: %s",
                            ex.getMessage()),
                        ErrType.CONNECTION_ERROR);
                }
                break;
            case SHARD:
                connectionCandidates = new ArrayList<>(1);
                // The shard router's port is already stored as an int, so this branch has no parse
                // step.
                connectionCandidates.add(new DBServerDescription(info.getShardServer(), info.getShardPort()));
                break;
        }

        // Collects one exception per failed candidate, so the final error can report every
        // attempt.
        ArrayList<ConnectionManagerException> exceptions = new ArrayList<>(connectionCandidates.size());
        // Candidates are tried in random order. For example, with three secondaries, nextInt(3)
        // picks index 0, 1 or 2, that server is removed, and the next pick draws from the
        // remaining two.
        Random randomGenerator = new Random(new Date().getTime());

        while (connectionCandidates.size() > 0) {
            DBServerDescription targetServer = null;

            // Make a decision of which server to connect to
            try {
                if (connectionCandidates.size() > 1) {
                    targetServer = connectionCandidates.get(randomGenerator.nextInt(connectionCandidates.size()));
                } else {
                    targetServer = connectionCandidates.get(0);
                }
                // The candidate is removed before the connection attempt, so the list shrinks on
                // every pass even when directConnect throws, and each server is tried at most
                // once.
                connectionCandidates.remove(targetServer);

                connection = directConnect(targetServer, sshSession, info);
                // directConnect either returns a connection or throws, so the loop stops at the
                // first server that accepts the connection.
                if (connection != null) {
                    break;
                }

            } catch (ConnectionManagerException ex) {
                exceptions.add(ex);

            } catch (Exception ex) {
                // Unexpected exceptions are wrapped with the server prefixed, for example
                // "[db2:27017] An error occurred while trying to connect: ...".
                exceptions.add(new ConnectionManagerException(
                    String.format("%sAn error occurred while trying to connect: %s",
                        (targetServer != null) ? "[" + targetServer.toString() + "] " : "", ex.getMessage()),
                    ErrType.CONNECTION_ERROR));
            }
        }

        if (null == connection)
        {
            // The SSH tunnel is shared by all candidates, so it is closed only when none connected
            if (sshSession != null) {
                sshSession.close();
            }
            // A single failure is rethrown as it is, so its ErrType is kept. Several failures are
            // joined, one message per line, into a CONNECTION_ERROR.
            if (exceptions.size() == 1)
            {
                throw exceptions.get(0);
            }
            else
            {
                // Combine the messages of all failed attempts
                StringBuilder sb = new StringBuilder();
                for (ConnectionManagerException cme : exceptions)
                {
                    sb.append(cme.getMessage());
                    sb.append("\n");
                }
                throw new ConnectionManagerException(sb.toString(), ErrType.CONNECTION_ERROR);
            }
        }

        return connection;
    }

    private List<DBServerDescription> selectReplicaSetMembers(Session sshSession, ConnectionInfo connectionInfo) throws ConnectionManagerException
    {
        // Returns null for non-replica modes; connect calls this method only in REPLICA mode.
        if (!connectionInfo.getConnectionMode().equals(CONNECTION_MODES.REPLICA)) {
            return null;
        }
        ArrayList<DBServerDescription> targetServers = new ArrayList<>(connectionInfo.getReplicaMembers().length);

        // SECONDARY and PRIMARY query the live replica set through the given session, while
        // PREFERRED reads only the configured member list and makes no network call.
        switch (connectionInfo.getReplicaConnectionPrefs()) {
            case SECONDARY:
            {
                // The members come from the first seed that answered ismaster, so they can include
                // hosts that are not in the configured list.
                DBReplicaSetDescription replicaSetDescription = discoverReplicaSetStatus(sshSession, connectionInfo);
                for (DBReplicaMemberDescription member : replicaSetDescription.getMembers()) {
                    if (member.getRecentState().isSecondary()) {
                        targetServers.add(member);
                    }
                }
                // Fails early with a clear message when there are no candidates; without this
                // check connect would end with no attempts and an empty error.
                if (targetServers.size() == 0) {
                    throw new ConnectionManagerException(
                        "Cannot connect to a secondary server because no secondary server was detected.",
                        ErrType.CONNECTION_ERROR
                    );
                }
                break;
            }
            case PREFERRED:
            {
                for (DBReplicaMemberDescription member : connectionInfo.getReplicaMembers()) {
                    // fromUri flags at most one member, the one named by 3t.rsPreferredMember.
                    if (member.isPreferred()) {
                        targetServers.add(member);
                    }
                }
                if (targetServers.size() == 0) {
                    throw new ConnectionManagerException(
                        "Cannot connect to the preferred server because a preferred server was not specified. Please review your Replica Set configuration.",
                        ErrType.CONNECTION_ERROR
                    );
                }
                break;
            }
            case PRIMARY:
            {
                DBReplicaSetDescription replicaSetDescription = discoverReplicaSetStatus(sshSession, connectionInfo);
                for (DBReplicaMemberDescription member : replicaSetDescription.getMembers()) {
                    // queryReplicaSetStatus marks as primary only the host that equals the
                    // "primary" field of the ismaster reply, so this normally yields one
                    // candidate.
                    if (member.getRecentState().isPrimary()) {
                        targetServers.add(member);
                    }
                }
                if (targetServers.size() == 0) {
                    throw new ConnectionManagerException(
                        "Cannot connect to the primary server because no primary server was detected.",
                        ErrType.CONNECTION_ERROR
                    );
                }
                break;
            }
        }

        return targetServers;
    }

    /**
     * Close MongoDB connection
     *
     * @param connection
     */
    @Override
    public void close(Object connection)
    {
        // Only a Connection is handled; anything else, null included, is ignored. The driver
        // client is closed before the tunnel, so it shuts down while the forwarded port still
        // exists. An exception in either step is logged as a warning and not thrown.
        if (connection != null && connection instanceof Connection) {
            try {
                Connection c = (Connection) connection;

                ((MongoClient) c.getClient()).close();

                if (c.getSshSession() != null) {
                    c.getSshSession().close();
                }

            } catch (Exception e) {
                Logger.warn(e, "Unexpected exception whilst attempting to close connection.");
            }
        }
    }

    /**
     * Make sure the connection object has a full list of databases available
     *
     * @param connection
     * @param prefetchCollections
     * @return true if the list of databases was queried
     * @throws t3.utils.connman.ConnectionManagerException
     */
    @Override
    public boolean refreshDatabaseNames(Connection connection, boolean prefetchCollections) throws ConnectionManagerException
    {
        // Returns false without a query when there is no connection or no MongoClient to use.
        if (connection == null) {
            return false;
        }

        if (connection.getClient() == null || !(connection.getClient() instanceof MongoClient)) {
            return false;
        }

        MongoClient client = (MongoClient) connection.getClient();
        try {
            List<String> databaseNames;
            try
            {
                // Lists the server's databases. A server selection or timeout error is rethrown to
                // the outer catch and reported as CONNECTION_ERROR. Any other MongoException, such
                // as a missing privilege, leaves an empty list so the connection stays usable.
                databaseNames = client.getDatabaseNames();
            }
            catch (MongoServerSelectionException | MongoTimeoutException ex)
            {
                throw ex; // the server cannot be reached: this is a connection error
            }
            catch (MongoException ex)
            {
                databaseNames = new ArrayList<>(); // We might not be authorized to run this command and it's ok -- if the user is authenticated, we'll add the relevant database
            }

            // Make sure the username's UserDB appears within the databases collection
            if (connection.getConnectionInfo().isUseAuthentication())
            {
                String db = connection.getConnectionInfo().getUserDB();
                if (!Strings.isNullOrEmpty(db) && !databaseNames.contains(db))
                {
                    databaseNames.add(db);
                }
            }
            
            // Make sure that any database addressed by an inherited role appears within this collection
            User currentUser = connection.getCurrentUser();
            // currentUser is null when the usersInfo lookup in directConnect failed or
            // authentication is off.
            if (currentUser != null)
            {
                for (Role role : currentUser.getInheritedRoles())
                {
                    String db = role.getDatabase();
                    if (!Strings.isNullOrEmpty(db) && !databaseNames.contains(db))
                    {
                        databaseNames.add(db);
                    }
                }
            }
            
            // Make sure any user specified database appears within this collection
            for (String db : connection.getConnectionInfo().getVisibleDatabases())
            {
                if (!Strings.isNullOrEmpty(db) && !databaseNames.contains(db))
                {
                    databaseNames.add(db);
                }
            }
            
            // Stored before the prefetch thread starts, because that thread iterates over
            // connection.getDatabaseNames().
            connection.setDatabaseNames(databaseNames);

            // Populate the list of collections
            if (prefetchCollections) {
                // load the collection names of every database in the background
                Runnable preloadCollections = () -> {
                    for (String databaseName : connection.getDatabaseNames()) {
                        connection.getCollectionNames(databaseName, true, null);
                    }
                };

                new Thread(preloadCollections).start();
            }

            return true;
        } catch (MongoServerSelectionException | MongoTimeoutException e) {
            throw new ConnectionManagerException(connection.getCurrentServer(), "Connection error: " + e.getMessage(), ConnectionManagerException.ErrType.CONNECTION_ERROR);
        } catch (Exception ex) {
            throw new ConnectionManagerException(connection.getCurrentServer(), "Failed to acquire database/collection names: " + ex.getMessage(), ErrType.READ_ERROR);
        }
    }

    /**
     * Fetch all collection names from specified database (synchronously)
     *
     * @param connection
     * @param databaseName
     * @return List of collection names
     * @throws t3.utils.connman.ConnectionManagerException
     */
    @Override
    public List<String> getCollectionNames(Connection connection, String databaseName) throws ConnectionManagerException
    {
        // Copies the driver's set of names into a new list, so the order follows the set's
        // iteration. Errors are mapped the same way as in refreshDatabaseNames.
        try {
            List<String> allCollections = new ArrayList<>();
            MongoClient client = (MongoClient) connection.getClient();
            DB db = client.getDB(databaseName);
            Set<String> collectionNames = db.getCollectionNames();
            collectionNames.forEach((collName) -> {
                allCollections.add(collName);
            });

            return allCollections;
        } catch (MongoServerSelectionException | MongoTimeoutException e) {
            throw new ConnectionManagerException(connection.getCurrentServer(), "Connection error: " + e.getMessage(), ConnectionManagerException.ErrType.CONNECTION_ERROR);
        } catch (Exception ex) {
            throw new ConnectionManagerException(connection.getCurrentServer(), "Failed to acquire database/collection names: " + ex.getMessage(), ErrType.READ_ERROR);
        }
    }

    /**
     * Get all index names for the specified database and collection This
     * happens synchronously.
     *
     * @param connection
     * @param databaseName
     * @param collectionName
     * @return List of index names
     * @throws t3.utils.connman.ConnectionManagerException
     */
    @Override
    public List<String> getIndexNames(Connection connection, String databaseName, String collectionName) throws ConnectionManagerException
    {
        // Collects the "name" field of each index document and skips documents without one. For
        // example, [{name:"_id_"}, {name:"email_1"}] gives ["_id_", "email_1"].
        try {
            List<String> indices = new ArrayList<>();
            MongoClient client = (MongoClient) connection.getClient();
            DB db = client.getDB(databaseName);
            DBCollection dbCollection = db.getCollection(collectionName);
            List<DBObject> indexInfos = dbCollection.getIndexInfo();
            for (DBObject indexInfo : indexInfos) {
                if (indexInfo.containsField("name")) {
                    indices.add((String) indexInfo.get("name"));
                }
            }

            return indices;
        } catch (MongoServerSelectionException | MongoTimeoutException e) {
            throw new ConnectionManagerException(connection.getCurrentServer(), "Connection error: " + e.getMessage(), ConnectionManagerException.ErrType.CONNECTION_ERROR);
        } catch (Exception ex) {
            throw new ConnectionManagerException(connection.getCurrentServer(), "Failed to acquire database/collection names: " + ex.getMessage(), ErrType.READ_ERROR);
        }
    }

    @Override
    public ConnectionInfo fromUri(String uri)
    {
        // Fields that the URI does not mention keep the defaults of a new ConnectionInfo.
        ConnectionInfo info = new ConnectionInfo();

        try {

            // If the username contains no password, an empty password value is inserted
            // Otherwise the password will be treated as part of the hostname list
            if (uri.startsWith("mongodb://")) {
                int indexOfAt = uri.indexOf('@');
                if (indexOfAt > -1) {
                    String authData = uri.substring("mongodb://".length(), indexOfAt);
                    if (!authData.contains(":")) // no password
                    {
                        uri = "mongodb://" + authData + ":" + uri.substring(indexOfAt);
                    }
                }
            }

            // Get extended options such as 3t.sshAddress
            Map<String, List<String>> extendedOptions = parse3TOptions(uri);

            // Remove extended options to avoid MongoClientURI throwing exceptions
            uri = remove3TOptions(uri);

            // The driver parses only the standard part of the URI. Its exceptions, like all others
            // in this method, reach the caller unchanged.
            MongoClientURI clientURI = new MongoClientURI(uri);

            // Make a note of usernames and passwords
            String userName = clientURI.getUsername();
            if (userName != null && !userName.trim().isEmpty()) {
                info.setUseAuthentication(true);
                info.setUserName(userName);
                char[] pwd = clientURI.getPassword();
                info.setUserPassword(pwd, false);
                if (clientURI.getDatabase() != null) {
                    info.setUserDB(clientURI.getDatabase());
                }
            }

            // Make a note of hosts
            List<String> hosts = clientURI.getHosts();
            // A single host sets server and port, for example "h1:27018" gives server h1 and port
            // "27018". The connection mode is not touched here, so it keeps the ConnectionInfo
            // default.
            if (hosts.size() == 1) {
                // it must be a single host
                DBServerDescription dbServer = DBServerDescription.fromString(hosts.get(0));
                info.setServer(dbServer.getHost());
                info.setPort(dbServer.getPort() + ""); // the port is stored as a string
            }

            // Several hosts select REPLICA mode, and members are created in the order the hosts
            // appear in the URI.
            if (hosts.size() > 1) // replica set
            {
                info.setConnectionMode(ConnectionInfo.CONNECTION_MODES.REPLICA);
                DBReplicaMemberDescription replicaMembers[] = new DBReplicaMemberDescription[hosts.size()];

                for (int i = 0; i < hosts.size(); i++) {
                    replicaMembers[i] = DBReplicaMemberDescription.fromDBServerDescription(DBServerDescription.fromString(hosts.get(i)));
                }

                info.setReplicaMembers(replicaMembers);
            }

            // ReadPreference
            final String readPreference = clientURI.getOptions().getReadPreference().getName();
            switch (readPreference) {
                case "primary":
                case "primaryPreferred":
                    info.setReplicaConnectionPrefs(ConnectionInfo.REPLICA_CONNECTION_PREFS.PRIMARY);
                    break;
                case "secondary":
                case "secondaryPreferred":
                case "nearest":
                    info.setReplicaConnectionPrefs(ConnectionInfo.REPLICA_CONNECTION_PREFS.SECONDARY);
                    break;
                default:
                    Logger.error("Unknown readPreference {0}", readPreference);
                    info.setReplicaConnectionPrefs(ConnectionInfo.REPLICA_CONNECTION_PREFS.PRIMARY);
                    break;
            }

            // Advanced Options - Max Connection Idle Time
            info.setAdvancedMaxConnectionIdleTime(clientURI.getOptions().getMaxConnectionIdleTime());

            // If the MongoDBExtensionOption 3t.sharded was provided, this changes the ConnectionInfo as follows:
            // the connection mode becomes Shard, using the single server as the shard server
            // readPreference maps to ShardReplicaReadPrefs
            if (extractFromMap(extendedOptions,URI_3T_CONNECT_TO_SHARDED).toLowerCase().equals("true")) {
                info.setShardReplicaReadPrefs(ConnectionInfo.SHARD_REPLICA_READ_PREF.fromString(readPreference));
                info.setConnectionMode(ConnectionInfo.CONNECTION_MODES.SHARD);
                try {
                    info.setShardPort(Integer.parseInt(info.getPort()));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe, "Failed to parse port number {0}", info.getPort());
                }
                info.setShardServer(info.getServer());
            }

            // SSL Options
            if (clientURI.getOptions().getSocketFactory() instanceof SSLSocketFactory) {
                info.setUseSSL(true);
            }

            // Accept Self-Signed Certs
            if (extractFromMap(extendedOptions,URI_3T_SSL_SELF).toLowerCase().equals("true")) {
                info.setAcceptSelfSignedCerts(true);
            }
            if (extractFromMap(extendedOptions,URI_3T_SSL_SELF).toLowerCase().equals("false")) {
                info.setAcceptSelfSignedCerts(false);
            }

            // Check SSH options 3t.ssh=true&3t.sshAddress=203.0.113.1&3t.sshPort=22&3t.sshAuthMode=password&3t.sshUser=user&3t.sshPassword=pwd
            if (extractFromMap(extendedOptions,URI_3T_USE_SSH).toLowerCase().equals("true")) {
                // Every SSH field that is missing becomes "", because extractFromMap returns an
                // empty string. The auth mode text is lower-cased before SSH_AUTH_MODES.fromString
                // converts it.
                info.setUseSSH(true);
                info.setSshAddress(extractFromMap(extendedOptions,URI_3T_SSH_ADDRESS));

                info.setSshPort(extractFromMap(extendedOptions,URI_3T_SSH_PORT));

                info.setSshAuthMode(ConnectionInfo.SSH_AUTH_MODES.fromString(extractFromMap(extendedOptions,URI_3T_SSH_AUTHMODE).toLowerCase()));

                info.setSshUserName(extractFromMap(extendedOptions,URI_3T_SSH_USER));

                info.setSshPassword(extractFromMap(extendedOptions,URI_3T_SSH_PASSWORD).toCharArray(), false);

                info.setSshPrivateKeyPath(extractFromMap(extendedOptions,URI_3T_SSH_PKPATH));

                info.setSshPrivateKeyPassword(extractFromMap(extendedOptions,URI_3T_SSH_PASSPHRASE).toCharArray(), false);

                // The private key passphrase is used unless the option says "false". For example,
                // "FALSE" turns it off, while a missing option turns it on.
                if (extractFromMap(extendedOptions,URI_3T_SSH_USE_PASSPHRASE).toLowerCase().equals("false")) {
                    info.setUseSshPrivateKeyPassword(false);
                } else {
                    info.setUseSshPrivateKeyPassword(true);
                }
            } else {
                info.setUseSSH(false);
            }

            // Replica Connection Preferences - primary/secondary/preferred
            final String rsConnectionPreference = extractFromMap(extendedOptions,URI_3T_REPLICA_CONNECTION_PREFERENCE);
            // This runs after the readPreference mapping, so when present it overrides that value.
            if (!Strings.isNullOrEmpty(rsConnectionPreference)) {
                info.setReplicaConnectionPrefs(ConnectionInfo.REPLICA_CONNECTION_PREFS.fromString(rsConnectionPreference));
            }

            // Preferred Server for connection
            final String rsPreferredMember = extractFromMap(extendedOptions,URI_3T_REPLICA_PREFERRED_MEMBER);
            if (!Strings.isNullOrEmpty(rsPreferredMember)) {
                DBReplicaMemberDescription[] replicaMembers = info.getReplicaMembers();
                // The first member whose host:port text matches, ignoring case, is flagged; for
                // example "DB2:27017" matches member db2:27017. Writing the same array back keeps
                // ConnectionInfo in step with the change.
                for (DBReplicaMemberDescription replicaMember : replicaMembers) {
                    if (replicaMember.toString().equalsIgnoreCase(rsPreferredMember)) {
                        replicaMember.setPreferred(true);
                        info.setReplicaMembers(replicaMembers);
                        break;
                    }
                }
            }

            // Visible Databases (to support granular access)
            final String visibleDatabases = extractFromMap(extendedOptions,URI_3T_VISIBLE_DBS);
            // The raw option text is passed as it is, or "" when the option is missing.
            info.setVisibleDatabases(ConnectionInfo.extractVisibleDatabases(visibleDatabases));

            return info;
        } catch (Exception ex) {
            // Rethrows unchanged, so callers see the driver's or parser's own exception type.
            throw ex;
        }
    }

    private String extractFromMap(Map<String, List<String>> map, String key)
    {
        // The stored keys were lower-cased by parse3TOptions, so the key is lower-cased here too.
        // A missing key or an empty list returns "", never null. When an option repeats, the first
        // value collected wins.
        key = key.toLowerCase(); // Ensure that the key is handled in a case-insensitive manner
        if (map.containsKey(key)) {
            List<String> values = map.get(key);
            if (values.size() > 0) {
                return values.get(0);
            }
        }
        return "";
    }

    private Map<String, List<String>> parse3TOptions(String uri)
    {
        Map<String, List<String>> optionsMap = new HashMap<>();
        // The option parts come from UriOptionsExtractor. Parts without '=' are skipped, and
        // values are kept exactly as written.
        UriOptionsExtractor extractor = new UriOptionsExtractor(uri);
        for (String _part : extractor.getOptions()) {
            int idx = _part.indexOf("=");
            if (idx >= 0) {
                // The key is lower-cased before the "3t" prefix test, so "3T.ssh" is also kept.
                // Options that are not extensions are left to the driver.
                String key = _part.substring(0, idx).toLowerCase();
                if (!key.startsWith("3t"))
                {
                    continue; // only get the extensions
                }
                String value = _part.substring(idx + 1);
                List<String> valueList = optionsMap.get(key);
                if (valueList == null) {
                    // Repeated keys gather every value in one list, for example two 3t.ssh parts
                    // give a list of two values.
                    valueList = new ArrayList<>(1);
                }
                valueList.add(value);
                optionsMap.put(key, valueList);
            }
        }
        return optionsMap;
    }

    private String remove3TOptions(String uri)
    {
        // Each option text that starts with "3t" is deleted from the whole URI string.
        // Pattern.quote makes replaceAll treat the text literally, and an "&" is added when
        // another option follows, so the separator goes with it. For example,
        // "?3t.ssh=true&ssl=true" becomes "?ssl=true".
        UriOptionsExtractor extractor = new UriOptionsExtractor(uri);
        Iterator<String> options = extractor.getOptions().iterator();
        while (options.hasNext())
        {
            String option = options.next();
            if (option.startsWith("3t")) // remove 3T options
            {
                if (options.hasNext())
                {
                    option = option + "&";
                }
                uri = uri.replaceAll(Pattern.quote(option), "");
            }
        }
        
        return uri;
    }
    
    @Override
    public String toUri(ConnectionInfo connectionInfo, boolean includePasswords, boolean includeExtensions)
    {
        StringBuilder sb = new StringBuilder("mongodb://");
        if (connectionInfo.isUseAuthentication()) {
            // fromUri URL-decodes the user name and password, so they are written encoded
            sb.append(UrlEscapers.urlFormParameterEscaper().escape(connectionInfo.getUserName()));
            // The password is written only when asked for, so without it the result has the form
            // "user@host".
            if (includePasswords) {
                sb.append(":");
                sb.append(UrlEscapers.urlFormParameterEscaper().escape(new String(connectionInfo.getUserPassword())));
            }
            sb.append("@");
        }

        // Replica members are written in their stored order, joined by commas, each as the
        // member's own toString() text.
        switch (connectionInfo.getConnectionMode()) {
            case DIRECT:
                sb.append(connectionInfo.getServer());
                sb.append(":");
                sb.append(connectionInfo.getPort());
                break;

            case REPLICA:
                DBReplicaMemberDescription[] replicaMembers = connectionInfo.getReplicaMembers();
                for (int i = 0; i < replicaMembers.length; i++) {
                    sb.append(replicaMembers[i].toString());
                    if (i + 1 < replicaMembers.length) {
                        sb.append(",");
                    }
                }
                break;

            case SHARD:
                sb.append(connectionInfo.getShardServer());
                sb.append(":");
                sb.append(connectionInfo.getShardPort());
                break;
        }

        boolean slashAdded = false;
        // The user database becomes the path only when authentication is on and the name is not
        // empty.
        if (connectionInfo.isUseAuthentication() && !connectionInfo.getUserDB().isEmpty()) {
            sb.append("/");
            sb.append(connectionInfo.getUserDB());
            slashAdded = true;
        }

        List<String> options = new ArrayList<>(10);
        if (connectionInfo.isUseSSL()) {
            options.add("ssl=true");
        }
        if (connectionInfo.getAdvancedMaxConnectionIdleTime() > 0)
        {
            options.add("maxIdleTimeMS=" + connectionInfo.getAdvancedMaxConnectionIdleTime());
        }
        // readPreference is written only in SHARD mode, and only when it differs from the shard
        // default; fromUri reads it back as the shard read preference.
        if (connectionInfo.getConnectionMode().equals(ConnectionInfo.CONNECTION_MODES.SHARD) && 
            !connectionInfo.getShardReplicaReadPrefs().equals(ConnectionInfo.SHARD_REPLICA_READ_PREF.getDefault()))
        {
            options.add("readPreference=" + connectionInfo.getShardReplicaReadPrefs().toString());
        }
        
        // Extension options are written only on request, so a URI for other tools can leave them
        // out.
        if (includeExtensions) {
            if (connectionInfo.getConnectionMode().equals(ConnectionInfo.CONNECTION_MODES.SHARD)) {
                options.add("3t.sharded=true");
            }
            if (connectionInfo.isUseSSL()) {
                // Written as both true and false whenever SSL is on, so fromUri restores the exact
                // setting rather than its default.
                options.add("3t.sslSelfSignedCerts=" + connectionInfo.isAcceptSelfSignedCerts());
            }
            if (connectionInfo.isUseSSH()) {
                options.add("3t.ssh=true");
                options.add("3t.sshAddress=" + connectionInfo.getSshAddress());
                options.add("3t.sshPort=" + connectionInfo.getSshPort());
                options.add("3t.sshAuthMode=" + connectionInfo.getSshAuthMode().toString());
                // The user name and password are written only when a user name exists. Each "&" in
                // a secret is written as "&amp;" so that it is not read as an option separator.
                if (!connectionInfo.getSshUserName().isEmpty()) {
                    options.add("3t.sshUser=" + connectionInfo.getSshUserName());
                    if (includePasswords && connectionInfo.getSSHPassword().length > 0) {
                        options.add("3t.sshPassword=" + new String(connectionInfo.getSSHPassword()).replaceAll("&", "&amp;"));
                    }
                }
                if (!connectionInfo.getSshPrivateKeyPath().isEmpty()) {
                    options.add("3t.sshPKPath=" + connectionInfo.getSshPrivateKeyPath());
                    if (includePasswords && connectionInfo.getSshPrivateKeyPassword().length > 0) {
                        options.add("3t.sshPKPassphrase=" + new String(connectionInfo.getSshPrivateKeyPassword()).replaceAll("&", "&amp;"));
                    }
                    // Written only when false, because fromUri treats a missing option as true.
                    if (!connectionInfo.isUseSshPrivateKeyPassword()) {
                        options.add("3t.sshUsePKPassphrase=" + connectionInfo.isUseSshPrivateKeyPassword());
                    }
                }
            }

            if (connectionInfo.getConnectionMode().equals(CONNECTION_MODES.REPLICA)) {
                // The connection preference is always written for replica mode, but only the first
                // preferred member is, matching fromUri, which flags only one.
                options.add("3t.rsConnectTo=" + connectionInfo.getReplicaConnectionPrefs().toString());
                for (DBReplicaMemberDescription member : connectionInfo.getReplicaMembers()) {
                    if (member.isPreferred()) {
                        options.add("3t.rsPreferredMember=" + member.toString());
                        break;
                    }
                }
            }

            // Visible Databases (to support granular access)
            if (connectionInfo.getVisibleDatabases().length > 0) 
            {
                options.add("3t.databases=" + connectionInfo.getVisibleDatabasesAsString().replaceAll("&", "&amp;"));
            }
        }

        if (options.size() > 0) {
            if (!slashAdded) {
                sb.append("/");
                slashAdded = true;
            }
            sb.append("?");
            for (int i = 0; i < options.size(); i++) {
                sb.append(options.get(i));
                if (i + 1 < options.size()) {
                    sb.append("&");
                }
            }
        }

        return sb.toString();
    }

    @Override
    public DBReplicaSetDescription discoverReplicaSetStatus(ConnectionInfo connectionInfo) throws ConnectionManagerException {
        // Returns null outside replica mode, and checks for an empty seed list before any tunnel
        // is opened.
        if (!connectionInfo.getConnectionMode().equals(CONNECTION_MODES.REPLICA)) {
            return null;
        }
        if (connectionInfo.getReplicaMembers().length == 0) {
            throw new ConnectionManagerException("Failed to discover the members of the replica set because no seed server was specified. Please review your connection configuration",
                ErrType.CONNECTION_ERROR);
        }
        Session sshSession = null;
        try {
            // Opens a tunnel only for this discovery. The finally block closes it on every path,
            // since the temporary connections made during discovery close only their clients.
            if (connectionInfo.isUseSSH()) {
                sshSession = Session.Factory.createSession(connectionInfo);
                if (null == sshSession) {
                    throw new ConnectionManagerException(
                        connectionInfo.getSshAddress(),
                        connectionInfo.getSshPort(),
                        "Failed to establish the SSH tunnel.",
                        ErrType.CONNECTION_SSH_ERROR
                    );
                }
            }

            return discoverReplicaSetStatus(sshSession, connectionInfo);

        } catch (SshException sshex) {
            throw new ConnectionManagerException(
                connectionInfo.getSshAddress(),
                connectionInfo.getSshPort(),
                sshex.getMessage(),
                ErrType.CONNECTION_SSH_ERROR
            );
        } catch (ConnectionManagerException ex) {
            // Exceptions that already have an ErrType pass through unchanged, while other failures
            // are wrapped as CONNECTION_ERROR.
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionManagerException("An error occurred while trying to connect: " + ex.getMessage(), ErrType.CONNECTION_ERROR);
        } finally {
            if (null != sshSession) {
                sshSession.close();
            }
        }
    }

    @Override
    public DBReplicaSetDescription discoverReplicaSetStatus(Session sshSession, ConnectionInfo connectionInfo) throws ConnectionManagerException {
        if (!connectionInfo.getConnectionMode().equals(CONNECTION_MODES.REPLICA)) {
            return null;
        }
        // Returns null rather than opening a tunnel when SSH is required but no session was given.
        if (connectionInfo.isUseSSH() && null == sshSession) {
            return null;
        }
        if (connectionInfo.getReplicaMembers().length == 0) {
            throw new ConnectionManagerException("Failed to discover the members of the replica set because no seed server was specified. Please review your connection configuration",
                ErrType.CONNECTION_ERROR);
        }

        // Query the known members in parallel; the first useful answer wins
        ExecutorService executorService = Executors.newFixedThreadPool(6);
        // With six threads, a seed list longer than six queues the extra tasks; for example, with
        // eight seeds six run at once and two wait.
        CompletionService<DBReplicaSetDescription> taskCompletionService = new ExecutorCompletionService<>(executorService);
        // Counts the submitted tasks, so the result loop takes exactly that many completions.
        int tasksWaiting = 0;

        // Launch a task for each provided server
        for (DBReplicaMemberDescription knownMember : connectionInfo.getReplicaMembers()) {
            Callable<DBReplicaSetDescription> replicaDiscoveryTask = new Callable<DBReplicaSetDescription>() {

                @Override
                public DBReplicaSetDescription call() throws Exception {

                    // Name the thread after the member being queried
                    Thread.currentThread().setName("[3T] RS discovery via " + knownMember.toString());
                    Logger.debug("Executing RS discovery task: {0}", Thread.currentThread().getName());

                    // Each task opens its own client through the shared session, so directConnect
                    // does not create or close a tunnel here.
                    Connection tmpConnection = directConnect(knownMember, sshSession, connectionInfo);

                    // shutdownNow interrupts the tasks that lose the race. A task that finishes
                    // connecting after a winner was found closes its client and stops.
                    // Thread.interrupted also clears the flag.
                    if (Thread.interrupted()) {
                        // Proper clean up
                        if (tmpConnection != null) {
                            ((MongoClient) tmpConnection.getClient()).close();
                        }
                        throw new InterruptedException();
                    }

                    DBReplicaSetDescription result;
                    // The finally block closes the temporary client whether or not the query
                    // throws. Only the client is closed, because the tunnel belongs to the caller.
                    try {
                        result = queryReplicaSetStatus(tmpConnection);
                    } finally {
                        // Proper clean up, also when the query fails
                        ((MongoClient) tmpConnection.getClient()).close();
                    }

                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    return result;
                }
            };
            taskCompletionService.submit(replicaDiscoveryTask);
            tasksWaiting++;
            Logger.debug("Added RS discovery task to the queue. Queue size: " + tasksWaiting);
        }

        // Process all results as they get available
        ArrayList<String> errors = new ArrayList<>();
        // take() blocks until any task finishes. The first result with at least one member wins,
        // and the remaining tasks are interrupted. A result without members, for example from a
        // server whose ismaster has no "hosts", is skipped. For example, with seeds A, B and C, if
        // A fails and B lists three members, B's answer is returned and C is interrupted.
        while (tasksWaiting > 0) {
            tasksWaiting--;
            try {
                Logger.debug("Waiting for RS discovery results");
                Future<DBReplicaSetDescription> taskResponse = taskCompletionService.take(); // blocks
                DBReplicaSetDescription replicaSetDescription = taskResponse.get();
                if (replicaSetDescription.getMembers().size() > 0) {
                    // if we get a valid response, we shut down the executor immediately
                    // to stop all other threads (if any)

                    executorService.shutdownNow();

                    return replicaSetDescription;
                }
            } catch (InterruptedException e) {
                // The waiting thread itself was interrupted, so all tasks are stopped and null is
                // returned instead of an error.
                Logger.debug(e, "RS discovery was interrupted. Stopping all RS disovery tasks");
                executorService.shutdownNow();
                return null;
            } catch (ExecutionException e) {
                Logger.error(e, "Failed to query replica set status. Will try with another server if more servers are provided.");

                // Get the full error message
                Throwable cause = e.getCause();
                if (cause != null) {
                    Logger.error(cause, "Failed to query replica set status. Will try with another server if more servers are provided.");
                    // The task's own exception is the cause of the ExecutionException; its message
                    // is kept for the final error.
                    errors.add(cause.getMessage());
                }

            } finally {
                Logger.debug("Processed one RS discovery result");
            }
        }

        // If we reached here, all of the servers have been attempted but were unsuccessful
        executorService.shutdown();

        // Compile a list of error messages
        StringBuilder sb = new StringBuilder();
        // Failure messages are joined, one per line. When every server answered without members,
        // the REPLICA_DETECTION_ERROR message is empty.
        for (String line : errors)
        {
            sb.append(line);
            sb.append(System.getProperty("line.separator"));
        }

        throw new ConnectionManagerException(sb.toString(), ErrType.REPLICA_DETECTION_ERROR);
    }

    @Override
    public DBReplicaSetDescription queryReplicaSetStatus(Connection activeConnection) throws ConnectionManagerException
    {
        // Returns null instead of throwing when there is no connection or no MongoClient.
        if (activeConnection == null) {
            Logger.error("connection is not set");
            return null;
        }

        if (activeConnection.getClient() == null || !(activeConnection.getClient() instanceof MongoClient)) {
            Logger.error("Failed to access the client.");
            return null;
        }

        MongoClient client = (MongoClient) activeConnection.getClient();
        DBReplicaSetDescription replicaSetDescription = new DBReplicaSetDescription();
        CommandResult resultIsMaster = null;
        try {
            // Members come from the "hosts" array of the ismaster reply. Each host string is
            // compared exactly with the "primary" field; the match is marked PRIMARY and every
            // other host is marked SECONDARY, without asking each member for its state.
            resultIsMaster = client.getDB("admin").command(BasicDBObjectBuilder.start("ismaster", 1).get());
            if (resultIsMaster.ok()) {
                // setName and primary default to "", so with no primary field every listed host is
                // marked SECONDARY.
                String replicaSetName = "";
                if (resultIsMaster.containsField("setName")) {
                    Object setNameObj = resultIsMaster.get("setName");
                    if (setNameObj instanceof String) {
                        replicaSetName = (String) setNameObj;
                    }
                }
                String primaryHost = "";
                if (resultIsMaster.containsField("primary")) {
                    Object primaryObj = resultIsMaster.get("primary");
                    if (primaryObj instanceof String) {
                        primaryHost = (String) primaryObj;
                    }
                }
                // Without a "hosts" field the description stays empty, and
                // discoverReplicaSetStatus then treats this server as having given no answer.
                if (resultIsMaster.containsField("hosts")) {
                    BasicDBList hosts = (BasicDBList) resultIsMaster.get("hosts");
                    for (int i = 0; i < hosts.size(); i++) {
                        Object hostObj = hosts.get(i);
                        if (hostObj instanceof String) {
                            String hostString = (String) hostObj;
                            DBReplicaMemberDescription description = new DBReplicaMemberDescription();
                            description.setHost(DBReplicaMemberDescription.extractHost(hostString));
                            description.setPort(DBReplicaMemberDescription.extractPort(hostString));
                            description.getRecentState().replicaSetName = replicaSetName;
                            if (hostString.equals(primaryHost)) {
                                // For example, hosts ["a:27017", "b:27017"] with primary "a:27017"
                                // give a as PRIMARY and b as SECONDARY, both with the same set
                                // name.
                                description.getRecentState().primary = true;
                                description.getRecentState().stateStr = "PRIMARY";
                            } else {
                                description.getRecentState().primary = false;
                                description.getRecentState().stateStr = "SECONDARY";
                            }
                            replicaSetDescription.getMembers().add(description);
                        }
                    }
                }
            }
        } catch (com.mongodb.MongoException me) {
            Logger.error(me, "Failed to run db.runCommand(\"ismaster\")");
            String internalErrorMessage = me.getMessage();
            // The driver's message is added in parentheses only when it is not empty, for example
            // "Failed to discover members of the replica set. (timed out)".
            String errorMessage = String.format("Failed to discover members of the replica set. %s", (null != internalErrorMessage && internalErrorMessage.length() > 0) ? "(" + internalErrorMessage + ")" : "");
            throw new ConnectionManagerException(activeConnection.getCurrentServer(), errorMessage, ErrType.REPLICA_DETECTION_ERROR);
        } catch (NullPointerException npe) {
            Logger.error(npe, "Failed to run rs.status()");
            throw new ConnectionManagerException(activeConnection.getCurrentServer(), "Failed to discover members of the replica set.", ErrType.REPLICA_DETECTION_ERROR);
        }

        // Reached with a non-null result only when the try completed, so this branch handles a
        // reply whose ok flag is not set and reports the server's error message.
        if (!resultIsMaster.ok()) {
            Logger.error("db.runCommand(\"ismaster\") got ok != 1");
            String internalErrorMessage = resultIsMaster.getErrorMessage();
            String errorMessage = String.format("Failed to discover members of the replica set. %s", (null != internalErrorMessage) ? "(" + internalErrorMessage + ")" : "");
            throw new ConnectionManagerException(activeConnection.getCurrentServer(), errorMessage, ErrType.REPLICA_DETECTION_ERROR);
        }

        return replicaSetDescription;
    }
}
