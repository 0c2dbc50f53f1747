/*
 * Builds TLS socket factories that accept any server certificate chain. Each check method of
 * TRUST_ALL returns without throwing, and getCarelessSocketFactory installs that trust manager
 * alone in a fresh TLS context.
 */
package t3.utils.ssl;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * TLS socket factories.
 */
public final class SocketFactory {

    /**
     * Trusts every certificate chain.
     */
    private static final TrustManager TRUST_ALL = new X509ExtendedTrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        // Because this class extends X509ExtendedTrustManager, the JDK calls these Socket and
        // SSLEngine overloads directly and leaves host name checks to them, so these empty bodies
        // skip those checks too.
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    private SocketFactory() {
    }

    /**
     * @return a factory for TLS sockets that accept any server certificate, self-signed ones
     *         included, and check no host name
     */
    public static javax.net.SocketFactory getCarelessSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // A null random source makes the context use the default SecureRandom.
            context.init(null, new TrustManager[] {TRUST_ALL}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException ex) {
            // The checked exception is wrapped in an unchecked one, so callers need no handler for
            // it.
            throw new IllegalStateException("TLS is not available: " + ex.getMessage(), ex);
        }
    }
}
