package t3.utils.connman;

/**
 * A failure to connect to, or to read from, a database server. The message names the server
 * concerned when one is known.
 */
public class ConnectionManagerException extends Exception {

    /**
     * Lets callers tell SSH, login, read and replica set failures apart without parsing the
     * message.
     */
    public enum ErrType {
        CONNECTION_ERROR,
        CONNECTION_SSH_ERROR,
        AUTHENTICATION_ERROR,
        READ_ERROR,
        REPLICA_DETECTION_ERROR
    }

    private final ErrType errType;

    public ConnectionManagerException(String message, ErrType errType) {
        super(message);
        this.errType = errType;
    }

    /**
     * @param server the server the error occurred on; its address prefixes the message
     * @param message
     * @param errType
     */
    public ConnectionManagerException(DBServerDescription server, String message, ErrType errType) {
        // A null server leaves the message without a prefix; otherwise "[server] " comes first.
        this((server == null ? "" : "[" + server + "] ") + message, errType);
    }

    /**
     * @param sshHost address of the SSH server the error occurred on
     * @param sshPort port of the SSH server, as entered
     * @param message
     * @param errType
     */
    public ConnectionManagerException(String sshHost, String sshPort, String message, ErrType errType) {
        // No null check: a null host appears as "null" in the message.
        this("[SSH " + sshHost + ":" + sshPort + "] " + message, errType);
    }

    public ErrType getErrType() {
        return errType;
    }
}
