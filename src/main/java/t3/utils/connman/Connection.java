package t3.utils.connman;

import com.google.common.base.Function;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pmw.tinylog.Logger;

import t3.utils.ssh.Session;
import t3.utils.userrolemanagement.containers.User;

/**
 * One open connection: the driver's client, the server it reached, and what was learned about the
 * server when connecting.
 */
public class Connection {

    private final ConnectionInfo connectionInfo;
    private final Object client;
    private final DBServerConnector connector;
    private DBServerDescription currentServer;
    private Session sshSession;
    private User currentUser;
    private String serverVersion = "";
    /**
     * Replaced as a whole by setDatabaseNames, never changed in place, so a reader on another
     * thread sees either the old list or the new one.
     */
    private volatile List<String> databaseNames = Collections.emptyList();
    /**
     * Cache of collection names per database. ConcurrentHashMap rejects null keys, so a null
     * database name makes getCollectionNames throw.
     */
    private final Map<String, List<String>> collectionNames = new ConcurrentHashMap<>();

    /**
     * @param info the settings the connection was made with
     * @param client the driver's client
     * @param connector the connector that made the connection; it reads collection names
     */
    public Connection(ConnectionInfo info, Object client, DBServerConnector connector) {
        this.connectionInfo = info;
        this.client = client;
        this.connector = connector;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public Object getClient() {
        return client;
    }

    public DBServerDescription getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(DBServerDescription currentServer) {
        this.currentServer = currentServer;
    }

    /**
     * @return a short label for the server, "host:port"
     */
    public String getCurrentServerShortString() {
        // Until a server is set, the label comes from the configured address instead.
        return currentServer != null ? currentServer.toString() : connectionInfo.toShortString();
    }

    public Session getSshSession() {
        return sshSession;
    }

    public void setSshSession(Session sshSession) {
        this.sshSession = sshSession;
    }

    /**
     * @return the user logged in as, or null without authentication or when it could not be read
     */
    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * @return the server's version, e.g. "3.0.7", or "" if unknown
     */
    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        // Null is stored as "", so isVersionOrLater can split it without a null check.
        this.serverVersion = serverVersion == null ? "" : serverVersion;
    }

    /**
     * Compare the server's version with the given one. Trailing text such as "-rc0" is ignored.
     *
     * @param major
     * @param minor
     * @param patch
     * @return true if the server's version is the given one or later; false if it is unknown
     */
    public boolean isVersionOrLater(int major, int minor, int patch) {
        int[] wanted = {major, minor, patch};
        // "3.0.7-rc0" splits into "3", "0", "7-rc0". A missing part counts as 0, so "3.2" meets
        // 3.2.0. An unknown version "" gives one empty part and so false.
        String[] parts = serverVersion.split("\\.");
        for (int i = 0; i < wanted.length; i++) {
            // Keeps only the leading digits: "7-rc0" becomes "7", while "rc1" becomes "", which
            // gives false.
            String digits = i < parts.length ? parts[i].replaceFirst("^(\\d*).*$", "$1") : "0";
            if (digits.isEmpty()) {
                return false;
            }
            int actual;
            // A run of digits too long for an int gives false rather than an exception.
            try {
                actual = Integer.parseInt(digits);
            } catch (NumberFormatException ex) {
                return false;
            }
            // The first part that differs decides: for 3.4.0 against wanted 3.2.9, 4 > 2 gives
            // true.
            if (actual != wanted[i]) {
                return actual > wanted[i];
            }
        }
        return true;
    }

    public List<String> getDatabaseNames() {
        return databaseNames;
    }

    public void setDatabaseNames(List<String> databaseNames) {
        // The wrapper is a view of the caller's list, so the caller must not change that list
        // afterwards.
        this.databaseNames = Collections.unmodifiableList(databaseNames);
    }

    /**
     * Get the collection names of a database, reading them from the server the first time or when
     * asked to refresh. A read error leaves the names known before (none at first).
     *
     * @param databaseName
     * @param refresh read the names again even if they are known
     * @param errorHandler called with the error if reading fails; may be null
     * @return the collection names
     */
    public List<String> getCollectionNames(String databaseName, boolean refresh,
                                           Function<ConnectionManagerException, ?> errorHandler) {
        List<String> names = collectionNames.get(databaseName);
        // A cached list is returned without a server round trip unless refresh is asked for.
        if (names != null && !refresh) {
            return names;
        }
        try {
            names = Collections.unmodifiableList(connector.getCollectionNames(this, databaseName));
            // The cache is updated only after a successful read. If two threads read at once, the
            // later put wins.
            collectionNames.put(databaseName, names);
        } catch (ConnectionManagerException ex) {
            Logger.warn(ex, "Failed to read the collection names of {0}", databaseName);
            if (errorHandler != null) {
                errorHandler.apply(ex);
            }
        }
        // After a failed read this is the list cached before, or an empty list if there was none.
        return names != null ? names : Collections.<String>emptyList();
    }

    @Override
    public String toString() {
        return getCurrentServerShortString();
    }
}
