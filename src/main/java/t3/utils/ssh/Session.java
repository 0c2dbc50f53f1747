package t3.utils.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

import t3.utils.connman.ConnectionInfo;

/**
 * One SSH login through which local ports are forwarded to database servers.
 */
public class Session {

    /**
     * 20000 ms is 20 seconds; passed to connect so that a server that never answers fails the
     * login instead of blocking.
     */
    private static final int CONNECT_TIMEOUT_MS = 20000;

    private final com.jcraft.jsch.Session sshSession;

    /** Local port per "host:port" forwarded to. */
    private final Map<String, Integer> forwardedPorts = new HashMap<>();

    private Session(com.jcraft.jsch.Session sshSession) {
        this.sshSession = sshSession;
    }

    /**
     * Opens SSH sessions.
     */
    public static class Factory {

        /**
         * Log in to the SSH server the settings name, with a password or a private key as they say.
         * The server's host key is not checked.
         *
         * @param info the connection settings
         * @return the open session, or null if the settings ask for no SSH tunnel
         * @throws SshException if the login fails
         */
        public static Session createSession(ConnectionInfo info) throws SshException {
            // A null setting or one without SSH means a direct connection, so callers must accept
            // a null session.
            if (info == null || !info.isUseSSH()) {
                return null;
            }
            int port;
            try {
                // Trimmed so " 22 " parses; anything not a whole number, such as "22a", becomes an
                // SshException.
                port = Integer.parseInt(info.getSshPort().trim());
            } catch (NumberFormatException ex) {
                throw new SshException(String.format("The SSH port number %s is invalid.", info.getSshPort()));
            }

            JSch jsch = new JSch();
            com.jcraft.jsch.Session sshSession = null;
            // Holds the key passphrase or the password as bytes, so the finally block can zero it
            // whatever the outcome.
            byte[] secret = null;
            try {
                boolean usePrivateKey = info.getSshAuthMode() == ConnectionInfo.SSH_AUTH_MODES.PRIVATE_KEY;
                if (usePrivateKey) {
                    if (info.isUseSshPrivateKeyPassword()) {
                        secret = toBytes(info.getSshPrivateKeyPassword());
                    }
                    // Without a passphrase the key is added with a null one.
                    jsch.addIdentity(info.getSshPrivateKeyPath(), secret);
                }
                sshSession = jsch.getSession(info.getSshUserName(), info.getSshAddress(), port);
                if (usePrivateKey) {
                    sshSession.setConfig("PreferredAuthentications", "publickey");
                } else {
                    secret = toBytes(info.getSSHPassword());
                    sshSession.setPassword(secret);
                    sshSession.setConfig("PreferredAuthentications", "password,keyboard-interactive");
                }
                // Without this, connecting to a server whose host key is not already known would
                // fail.
                sshSession.setConfig("StrictHostKeyChecking", "no");
                sshSession.connect(CONNECT_TIMEOUT_MS);
                Logger.debug("SSH session opened to {0}:{1}", info.getSshAddress(), port);
                return new Session(sshSession);

            } catch (JSchException ex) {
                // A session created but not connected is disconnected, so a failed login leaves no
                // connection behind.
                if (sshSession != null) {
                    sshSession.disconnect();
                }
                throw new SshException("Failed to open the SSH session: " + ex.getMessage(), ex);
            } finally {
                // Runs after connect has used the secret, on success and failure alike.
                if (secret != null) {
                    Arrays.fill(secret, (byte) 0);
                }
            }
        }

        /**
         * Encode a password as UTF-8 and wipe the given array.
         */
        private static byte[] toBytes(char[] chars) {
            // The encoder's backing array can be longer than the text, so only limit() bytes are
            // copied. Then both that array and the caller's chars are overwritten, so the caller's
            // password is unreadable after this call.
            ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
            byte[] bytes = Arrays.copyOf(buffer.array(), buffer.limit());
            Arrays.fill(buffer.array(), (byte) 0);
            Arrays.fill(chars, '0');
            return bytes;
        }
    }

    /**
     * Forward a local port through the tunnel to a server reachable from the SSH server. A forward
     * already opened to the same server is reused.
     *
     * @param remoteHost the server's host as the SSH server sees it
     * @param remotePort the server's port
     * @return the local port; connect to localhost on it
     * @throws SshException if the session is closed or the port cannot be forwarded
     */
    public synchronized int getPortForwarding(String remoteHost, int remotePort) throws SshException {
        // Keyed by host and port exactly as given, so a host name and its address get separate
        // local ports.
        String target = remoteHost + ":" + remotePort;
        Integer localPort = forwardedPorts.get(target);
        if (localPort != null) {
            return localPort;
        }
        // Only a new forward needs a live session; a port already in the map is returned before
        // this check.
        if (!sshSession.isConnected()) {
            throw new SshException("The SSH session is closed.");
        }
        try {
            // Local port 0 lets the system pick a free port, bound to loopback only; the port
            // actually bound is returned.
            localPort = sshSession.setPortForwardingL("127.0.0.1", 0, remoteHost, remotePort);
        } catch (JSchException ex) {
            throw new SshException(String.format("Failed to forward a local port to %s: %s", target, ex.getMessage()), ex);
        }
        forwardedPorts.put(target, localPort);
        Logger.debug("Forwarding local port {0} to {1}", localPort, target);
        return localPort;
    }

    /**
     * Close the session and all its forwarded ports.
     */
    public synchronized void close() {
        // Disconnecting ends the forwards too, so the map is emptied to stop it handing out dead
        // ports.
        sshSession.disconnect();
        forwardedPorts.clear();
    }
}
