package t3.utils.connman;

import java.util.List;

import t3.utils.ssh.Session;

/**
 * Everything the connection manager needs from a particular kind of database server.
 */
public interface DBServerConnector {

    /**
     * Open a connection as described, through an SSH tunnel if requested.
     *
     * @param info
     * @return the open connection
     * @throws ConnectionManagerException if no server could be connected to
     */
    Connection connect(ConnectionInfo info) throws ConnectionManagerException;

    /**
     * Close a connection returned by {@link #connect} and its SSH tunnel, if any.
     *
     * @param connection
     */
    void close(Object connection);

    /**
     * Read the database names into the connection.
     *
     * @param connection
     * @param prefetchCollections also load the collection names of every database in the background
     * @return true if the list of databases was queried
     * @throws ConnectionManagerException
     */
    boolean refreshDatabaseNames(Connection connection, boolean prefetchCollections) throws ConnectionManagerException;

    /**
     * Connection caches the returned list per database behind an unmodifiable view, so later
     * changes to this list show through that cache.
     */
    List<String> getCollectionNames(Connection connection, String databaseName) throws ConnectionManagerException;

    /**
     * Not cached by Connection: each call reaches the connector.
     */
    List<String> getIndexNames(Connection connection, String databaseName, String collectionName) throws ConnectionManagerException;

    /**
     * @param uri
     * @return the connection settings a connection URI describes
     */
    ConnectionInfo fromUri(String uri);

    /**
     * @param connectionInfo
     * @param includePasswords
     * @param includeExtensions also write the settings the standard URI format has no option for
     * @return a connection URI
     */
    String toUri(ConnectionInfo connectionInfo, boolean includePasswords, boolean includeExtensions);

    /**
     * Find the members of a replica set from its seed members, opening an SSH tunnel of its own if
     * requested.
     *
     * @param connectionInfo
     * @return the members and their states
     * @throws ConnectionManagerException
     */
    DBReplicaSetDescription discoverReplicaSetStatus(ConnectionInfo connectionInfo) throws ConnectionManagerException;

    /**
     * Find the members of a replica set from its seed members through an open SSH session.
     *
     * @param sshSession the tunnel to use, null without SSH
     * @param connectionInfo
     * @return the members and their states
     * @throws ConnectionManagerException
     */
    DBReplicaSetDescription discoverReplicaSetStatus(Session sshSession, ConnectionInfo connectionInfo) throws ConnectionManagerException;

    /**
     * Ask the server of an open connection for the members of its replica set.
     *
     * @param connection
     * @return the members and their states
     * @throws ConnectionManagerException
     */
    DBReplicaSetDescription queryReplicaSetStatus(Connection connection) throws ConnectionManagerException;
}
