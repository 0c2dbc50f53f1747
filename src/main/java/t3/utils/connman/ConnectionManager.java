package t3.utils.connman;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the open connections. The work is done by the connector that a subclass sets for its kind
 * of database server.
 */
public abstract class ConnectionManager {

    /**
     * A subclass must set this before any call; every method here delegates to it.
     */
    protected DBServerConnector connector;

    /**
     * Copy-on-write, so iterating the list is not disturbed by connections opened or closed on
     * other threads.
     */
    private final List<Connection> connections = new CopyOnWriteArrayList<>();

    /**
     * Open a connection and keep it until it is closed.
     *
     * @param info
     * @return the open connection
     * @throws ConnectionManagerException
     */
    public Connection connect(ConnectionInfo info) throws ConnectionManagerException {
        Connection connection = connector.connect(info);
        // Added only after connect returned. If it throws, nothing is kept.
        connections.add(connection);
        return connection;
    }

    /**
     * Close a connection, with its SSH tunnel, and forget it.
     *
     * @param connection
     */
    public void closeConnection(Connection connection) {
        // Removed before closing, so the connection is forgotten even if close throws. Removal
        // matches by equals, which Connection does not override, so by identity.
        connections.remove(connection);
        connector.close(connection);
    }

    public boolean refreshDatabaseNames(Connection connection, boolean prefetchCollections) throws ConnectionManagerException {
        return connector.refreshDatabaseNames(connection, prefetchCollections);
    }

    public List<String> getIndexNames(Connection connection, String databaseName, String collectionName) throws ConnectionManagerException {
        return connector.getIndexNames(connection, databaseName, collectionName);
    }

    public ConnectionInfo fromUri(String uri) {
        return connector.fromUri(uri);
    }

    public String toUri(ConnectionInfo info, boolean includePasswords, boolean includeExtensions) {
        return connector.toUri(info, includePasswords, includeExtensions);
    }

    public DBReplicaSetDescription discoverReplicaSetStatus(ConnectionInfo info) throws ConnectionManagerException {
        return connector.discoverReplicaSetStatus(info);
    }

    public DBReplicaSetDescription queryReplicaSetStatus(Connection connection) throws ConnectionManagerException {
        return connector.queryReplicaSetStatus(connection);
    }
}
