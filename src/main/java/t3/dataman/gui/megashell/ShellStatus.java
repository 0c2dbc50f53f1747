package t3.dataman.gui.megashell;

/**
 * Immutable status of a mongo shell, as its prompt shows it: whether the status could be read, the
 * host, the process (mongod or mongos), the server version, the replica-set state (e.g. PRIMARY) and
 * the shell's current db.
 */
public class ShellStatus {
    private final boolean statusOk;

    private final String host;

    private final String process;

    private final String version;

    private final String state;

    private final String db;

    public ShellStatus(Boolean statusOk, String host, String process, String version, String state, String db) {
        // A status document without "statusOk" counts as not ok.
        this.statusOk = Boolean.TRUE.equals(statusOk);
        this.host = host;
        this.process = process;
        this.version = version;
        this.state = state;
        this.db = db;
    }

    public boolean isStatusOk() {
        return statusOk;
    }

    public String getHost() {
        return host;
    }

    public String getProcess() {
        return process;
    }

    public String getVersion() {
        return version;
    }

    public String getState() {
        return state;
    }

    public String getDb() {
        return db;
    }

    @Override
    public String toString() {
        return "ShellStatus{" +
            "statusOk=" + statusOk +
            ", host='" + host + '\'' +
            ", process='" + process + '\'' +
            ", version='" + version + '\'' +
            ", state='" + state + '\'' +
            ", db='" + db + '\'' +
            '}';
    }
}
