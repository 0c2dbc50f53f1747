package t3.utils.ssh;

/**
 * A failure to open an SSH session or to forward a port through it.
 */
public class SshException extends Exception {

    /**
     * For failures found before any library call, with no cause.
     */
    public SshException(String message) {
        super(message);
    }

    public SshException(String message, Throwable cause) {
        super(message, cause);
    }
}
