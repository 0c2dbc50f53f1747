package t3.utils.connman;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.List;

/**
 * The settings of one connection: where to connect, how to log in, and the SSH tunnel and TLS
 * options. Passwords are handed out as copies, so a caller may wipe what it gets.
 */
public class ConnectionInfo {

    /**
     * Selects which address fields toShortString uses: server and port, the replica members, or
     * the shard server.
     */
    public enum CONNECTION_MODES {
        DIRECT,
        REPLICA,
        SHARD
    }

    /**
     * Which replica set member to connect to.
     */
    public enum REPLICA_CONNECTION_PREFS {
        PRIMARY("primary"),
        SECONDARY("secondary"),
        PREFERRED("preferred");

        private final String text;

        REPLICA_CONNECTION_PREFS(String text) {
            this.text = text;
        }

        /**
         * @param text "primary", "secondary" or "preferred", in any case
         * @return the preference, PRIMARY for unknown text
         */
        public static REPLICA_CONNECTION_PREFS fromString(String text) {
            // equalsIgnoreCase is false for null, so null text also gives PRIMARY.
            for (REPLICA_CONNECTION_PREFS pref : values()) {
                if (pref.text.equalsIgnoreCase(text)) {
                    return pref;
                }
            }
            return PRIMARY;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * The read preference used through a mongos; the text is the driver's name for it.
     */
    public enum SHARD_REPLICA_READ_PREF {
        PRIMARY("primary"),
        PRIMARY_PREFERRED("primaryPreferred"),
        SECONDARY("secondary"),
        SECONDARY_PREFERRED("secondaryPreferred"),
        NEAREST("nearest");

        private final String text;

        SHARD_REPLICA_READ_PREF(String text) {
            this.text = text;
        }

        public static SHARD_REPLICA_READ_PREF getDefault() {
            return PRIMARY;
        }

        /**
         * @param text a read preference name such as "primaryPreferred", in any case
         * @return the read preference, the default for unknown text
         */
        public static SHARD_REPLICA_READ_PREF fromString(String text) {
            // Null text matches nothing and gives the default.
            for (SHARD_REPLICA_READ_PREF pref : values()) {
                if (pref.text.equalsIgnoreCase(text)) {
                    return pref;
                }
            }
            return getDefault();
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public enum SSH_AUTH_MODES {
        PASSWORD("password"),
        PRIVATE_KEY("privateKey");

        private final String text;

        SSH_AUTH_MODES(String text) {
            this.text = text;
        }

        /**
         * @param text "password" or "privateKey", in any case
         * @return the mode, PASSWORD for unknown text
         */
        public static SSH_AUTH_MODES fromString(String text) {
            // Null or unknown text gives PASSWORD.
            for (SSH_AUTH_MODES mode : values()) {
                if (mode.text.equalsIgnoreCase(text)) {
                    return mode;
                }
            }
            return PASSWORD;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private CONNECTION_MODES connectionMode = CONNECTION_MODES.DIRECT;

    // direct connection
    private String server = "localhost";
    /**
     * Kept as the entered text, unlike shardPort, which is an int.
     */
    private String port = String.valueOf(DBServerDescription.DEFAULT_PORT);

    // authentication
    private boolean useAuthentication;
    private String userName = "";
    private String userDB = "admin";
    /**
     * Passwords start as empty arrays and are never null, so the getters can always clone.
     */
    private char[] userPassword = new char[0];

    // TLS
    private boolean useSSL;
    private boolean acceptSelfSignedCerts;

    // SSH tunnel
    private boolean useSSH;
    private String sshAddress = "";
    private String sshPort = "22";
    private SSH_AUTH_MODES sshAuthMode = SSH_AUTH_MODES.PASSWORD;
    private String sshUserName = "";
    private char[] sshPassword = new char[0];
    private String sshPrivateKeyPath = "";
    private char[] sshPrivateKeyPassword = new char[0];
    private boolean useSshPrivateKeyPassword;

    // replica set
    private REPLICA_CONNECTION_PREFS replicaConnectionPrefs = REPLICA_CONNECTION_PREFS.PRIMARY;
    /**
     * Never null; the setter turns null into an empty array.
     */
    private DBReplicaMemberDescription[] replicaMembers = new DBReplicaMemberDescription[0];

    // sharded cluster
    private String shardServer = "localhost";
    private int shardPort = DBServerDescription.DEFAULT_PORT;
    private SHARD_REPLICA_READ_PREF shardReplicaReadPrefs = SHARD_REPLICA_READ_PREF.getDefault();

    /**
     * 0 means no limit.
     */
    private int advancedMaxConnectionIdleTime;
    private String[] visibleDatabases = new String[0];

    /**
     * Split a comma-separated list of database names.
     *
     * @param text
     * @return the names, none for an empty text
     */
    public static String[] extractVisibleDatabases(String text) {
        // " a, ,b " gives ["a", "b"]. Null is treated as empty and gives no names.
        List<String> names = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(Strings.nullToEmpty(text));
        return names.toArray(new String[0]);
    }

    /**
     * @return the visible databases as a comma-separated list
     */
    public String getVisibleDatabasesAsString() {
        // An empty array gives "". A name that contains a comma is split in two by
        // extractVisibleDatabases.
        return Joiner.on(',').join(visibleDatabases);
    }

    /**
     * @return a short label for the servers connected to, e.g. "host:port"
     */
    public String toShortString() {
        switch (connectionMode) {
            case REPLICA:
                // Each member as its own toString gives it, separated by commas without spaces.
                return Joiner.on(',').join(replicaMembers);
            case SHARD:
                // Built as a server description so the shard address is written the same way as
                // other servers.
                return new DBServerDescription(shardServer, shardPort).toString();
            default:
                // The port goes in as entered, even if it is not a number.
                return server + ":" + port;
        }
    }

    /**
     * Copy a password and, if asked, wipe the caller's array.
     */
    private static char[] copyPassword(char[] password, boolean wipeSource) {
        if (password == null) {
            // Null is stored as an empty array, so the getters never return null.
            return new char[0];
        }
        // The copy must be taken before the wipe, or it would hold the fill characters.
        char[] copy = password.clone();
        if (wipeSource) {
            // Overwrites with the character '0', keeping the array's length.
            Arrays.fill(password, '0');
        }
        return copy;
    }

    public CONNECTION_MODES getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(CONNECTION_MODES connectionMode) {
        // Must not be null: toShortString switches on it and would throw.
        this.connectionMode = connectionMode;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        // Null is stored as "", so the getters never return null.
        this.server = Strings.nullToEmpty(server);
    }

    /**
     * @return the port of a direct connection as entered; it may not be a number
     */
    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = Strings.nullToEmpty(port);
    }

    public boolean isUseAuthentication() {
        return useAuthentication;
    }

    public void setUseAuthentication(boolean useAuthentication) {
        this.useAuthentication = useAuthentication;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = Strings.nullToEmpty(userName);
    }

    /**
     * @return the database the user is defined in, never null
     */
    public String getUserDB() {
        return userDB;
    }

    public void setUserDB(String userDB) {
        this.userDB = Strings.nullToEmpty(userDB);
    }

    /**
     * @return a copy of the password
     */
    public char[] getUserPassword() {
        // Returns a clone, so a caller can wipe the result without clearing the stored password.
        return userPassword.clone();
    }

    /**
     * @param userPassword the password; a copy is kept
     * @param wipeSource overwrite the given array once it is copied
     */
    public void setUserPassword(char[] userPassword, boolean wipeSource) {
        this.userPassword = copyPassword(userPassword, wipeSource);
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public boolean isAcceptSelfSignedCerts() {
        return acceptSelfSignedCerts;
    }

    public void setAcceptSelfSignedCerts(boolean acceptSelfSignedCerts) {
        this.acceptSelfSignedCerts = acceptSelfSignedCerts;
    }

    public boolean isUseSSH() {
        return useSSH;
    }

    public void setUseSSH(boolean useSSH) {
        this.useSSH = useSSH;
    }

    public String getSshAddress() {
        return sshAddress;
    }

    public void setSshAddress(String sshAddress) {
        this.sshAddress = Strings.nullToEmpty(sshAddress);
    }

    /**
     * @return the SSH port as entered; it may not be a number
     */
    public String getSshPort() {
        return sshPort;
    }

    public void setSshPort(String sshPort) {
        this.sshPort = Strings.nullToEmpty(sshPort);
    }

    public SSH_AUTH_MODES getSshAuthMode() {
        return sshAuthMode;
    }

    public void setSshAuthMode(SSH_AUTH_MODES sshAuthMode) {
        this.sshAuthMode = sshAuthMode;
    }

    public String getSshUserName() {
        return sshUserName;
    }

    public void setSshUserName(String sshUserName) {
        this.sshUserName = Strings.nullToEmpty(sshUserName);
    }

    /**
     * @return a copy of the SSH password
     */
    public char[] getSSHPassword() {
        return sshPassword.clone();
    }

    /**
     * @param sshPassword the password; a copy is kept
     * @param wipeSource overwrite the given array once it is copied
     */
    public void setSshPassword(char[] sshPassword, boolean wipeSource) {
        this.sshPassword = copyPassword(sshPassword, wipeSource);
    }

    public String getSshPrivateKeyPath() {
        return sshPrivateKeyPath;
    }

    public void setSshPrivateKeyPath(String sshPrivateKeyPath) {
        this.sshPrivateKeyPath = Strings.nullToEmpty(sshPrivateKeyPath);
    }

    /**
     * @return a copy of the private key's passphrase
     */
    public char[] getSshPrivateKeyPassword() {
        return sshPrivateKeyPassword.clone();
    }

    /**
     * @param sshPrivateKeyPassword the passphrase; a copy is kept
     * @param wipeSource overwrite the given array once it is copied
     */
    public void setSshPrivateKeyPassword(char[] sshPrivateKeyPassword, boolean wipeSource) {
        this.sshPrivateKeyPassword = copyPassword(sshPrivateKeyPassword, wipeSource);
    }

    /**
     * @return whether the private key is protected by a passphrase
     */
    public boolean isUseSshPrivateKeyPassword() {
        return useSshPrivateKeyPassword;
    }

    public void setUseSshPrivateKeyPassword(boolean useSshPrivateKeyPassword) {
        this.useSshPrivateKeyPassword = useSshPrivateKeyPassword;
    }

    public REPLICA_CONNECTION_PREFS getReplicaConnectionPrefs() {
        return replicaConnectionPrefs;
    }

    public void setReplicaConnectionPrefs(REPLICA_CONNECTION_PREFS replicaConnectionPrefs) {
        this.replicaConnectionPrefs = replicaConnectionPrefs;
    }

    /**
     * @return the seed members of the replica set, never null
     */
    public DBReplicaMemberDescription[] getReplicaMembers() {
        // Returns the stored array itself, not a copy as with passwords.
        return replicaMembers;
    }

    public void setReplicaMembers(DBReplicaMemberDescription[] replicaMembers) {
        // Null becomes an empty array. Otherwise the given array is kept, not copied.
        this.replicaMembers = replicaMembers == null ? new DBReplicaMemberDescription[0] : replicaMembers;
    }

    public String getShardServer() {
        return shardServer;
    }

    public void setShardServer(String shardServer) {
        this.shardServer = Strings.nullToEmpty(shardServer);
    }

    public int getShardPort() {
        return shardPort;
    }

    public void setShardPort(int shardPort) {
        this.shardPort = shardPort;
    }

    public SHARD_REPLICA_READ_PREF getShardReplicaReadPrefs() {
        return shardReplicaReadPrefs;
    }

    public void setShardReplicaReadPrefs(SHARD_REPLICA_READ_PREF shardReplicaReadPrefs) {
        this.shardReplicaReadPrefs = shardReplicaReadPrefs;
    }

    /**
     * @return how long a pooled connection may stay idle, in milliseconds; 0 for no limit
     */
    public int getAdvancedMaxConnectionIdleTime() {
        return advancedMaxConnectionIdleTime;
    }

    public void setAdvancedMaxConnectionIdleTime(int advancedMaxConnectionIdleTime) {
        this.advancedMaxConnectionIdleTime = advancedMaxConnectionIdleTime;
    }

    /**
     * @return the databases to show even when the user may not list them, never null
     */
    public String[] getVisibleDatabases() {
        return visibleDatabases;
    }

    public void setVisibleDatabases(String[] visibleDatabases) {
        // Null becomes an empty array. Otherwise the given array is kept, not copied.
        this.visibleDatabases = visibleDatabases == null ? new String[0] : visibleDatabases;
    }
}
