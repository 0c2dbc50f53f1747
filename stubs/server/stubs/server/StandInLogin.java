// Stand-in for a MongoDB 3.0 server's login in this project's runs and tests: the server side of SCRAM-SHA-1
// (RFC 5802) over saslStart / saslContinue against the users in admin.system.users, and which connections
// have logged in.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.ErrorCode;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

/**
 * SCRAM-SHA-1 as MongoDB does it: the SCRAM password is the hex MD5 digest of {@code user:mongo:password}.
 * A conversation is {@code saslStart} (client-first message, answered with the nonce, salt and iteration
 * count), {@code saslContinue} (client proof, answered with the server signature) and an empty
 * {@code saslContinue} that ends it; the connection is then logged in until it closes.
 */
final class StandInLogin {

    private static final String MECHANISM = "SCRAM-SHA-1";
    private static final int ITERATIONS = 10000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final StandInUsers users;
    private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();
    /**
     * Each connection holds one logged-in user here, so a second login on the same connection
     * replaces the first; a MongoDB 3.0 server keeps every user that a connection has logged in
     * as.
     */
    private final Map<Channel, String> loggedIn = new ConcurrentHashMap<>();

    /** One connection's login in progress. */
    private static final class Conversation {
        final Document scram;
        final String user;
        final String nonce;
        final String messages;
        boolean proven;

        Conversation(Document scram, String user, String nonce, String messages) {
            this.scram = scram;
            this.user = user;
            this.nonce = nonce;
            this.messages = messages;
        }
    }

    StandInLogin(StandInUsers users) {
        this.users = users;
    }

    /**
     * The stored SCRAM-SHA-1 credential for a password.
     *
     * @param digested whether the password is already the hex MD5 digest of {@code user:mongo:password}
     */
    static Document credentials(String user, String password, boolean digested) {
        String scramPassword = digested ? password : hex(md5(user + ":mongo:" + password));
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        byte[] salted = saltedPassword(scramPassword, salt, ITERATIONS);
        Document scram = new Document("iterationCount", ITERATIONS);
        scram.put("salt", base64(salt));
        scram.put("storedKey", base64(sha1(hmac(salted, "Client Key"))));
        scram.put("serverKey", base64(hmac(salted, "Server Key")));
        return new Document(MECHANISM, scram);
    }

    boolean isLoggedIn(Channel channel) {
        return loggedIn.containsKey(channel);
    }

    void forget(Channel channel) {
        conversations.remove(channel);
        loggedIn.remove(channel);
    }

    /** Reads the client-first message {@code n,,n=<user>,r=<nonce>} and answers the server-first message. */
    Document saslStart(Channel channel, String db, Document query) {
        if (!MECHANISM.equals(query.get("mechanism"))) {
            throw new MongoServerError(ErrorCode.BadValue, "Unsupported mechanism " + query.get("mechanism"));
        }
        String clientFirst = text(query.get("payload"));
        if (!clientFirst.startsWith("n,,")) {
            throw failed();
        }
        String bare = clientFirst.substring(3);
        Map<String, String> fields = fields(bare);
        String name = fields.getOrDefault("n", "").replace("=2C", ",").replace("=3D", "=");
        Document user = users.findUser(name, db);
        if (user == null || fields.get("r") == null) {
            throw failed();
        }
        Document scram = (Document) ((Document) user.get("credentials")).get(MECHANISM);
        byte[] serverNonce = new byte[24];
        RANDOM.nextBytes(serverNonce);
        String nonce = fields.get("r") + base64(serverNonce);
        String serverFirst = "r=" + nonce + ",s=" + scram.get("salt") + ",i=" + scram.get("iterationCount");
        conversations.put(channel, new Conversation(scram, name + "@" + db, nonce, bare + "," + serverFirst));
        return reply(false, serverFirst);
    }

    /**
     * Checks the client-final message {@code c=biws,r=<nonce>,p=<proof>} and answers {@code v=<server
     * signature>}; the next, empty, step ends the conversation and logs the connection in.
     */
    Document saslContinue(Channel channel, Document query) {
        Conversation conversation = conversations.get(channel);
        if (conversation == null) {
            throw new MongoServerError(17, "ProtocolError", "No SASL session state found");
        }
        if (conversation.proven) {
            conversations.remove(channel);
            loggedIn.put(channel, conversation.user);
            return reply(true, "");
        }
        String clientFinal = text(query.get("payload"));
        Map<String, String> fields = fields(clientFinal);
        int proofAt = clientFinal.lastIndexOf(",p=");
        if (proofAt < 0 || !conversation.nonce.equals(fields.get("r"))) {
            conversations.remove(channel);
            throw failed();
        }
        String authMessage = conversation.messages + "," + clientFinal.substring(0, proofAt);
        byte[] storedKey = Base64.getDecoder().decode((String) conversation.scram.get("storedKey"));
        byte[] clientKey = Base64.getDecoder().decode(fields.get("p"));
        byte[] signature = hmac(storedKey, authMessage);
        for (int i = 0; i < clientKey.length && i < signature.length; i++) {
            clientKey[i] ^= signature[i];
        }
        if (!MessageDigest.isEqual(sha1(clientKey), storedKey)) {
            conversations.remove(channel);
            throw failed();
        }
        conversation.proven = true;
        byte[] serverKey = Base64.getDecoder().decode((String) conversation.scram.get("serverKey"));
        return reply(false, "v=" + base64(hmac(serverKey, authMessage)));
    }

    private static MongoServerError failed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }

    private static Document reply(boolean done, String payload) {
        Document reply = new Document("conversationId", 1);
        reply.put("done", done);
        reply.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
        reply.put("ok", 1.0);
        return reply;
    }

    private static String text(Object payload) {
        if (!(payload instanceof BinData)) {
            throw failed();
        }
        return new String(((BinData) payload).getData(), StandardCharsets.UTF_8);
    }

    /** Splits {@code a=1,b=2} into its attributes. */
    private static Map<String, String> fields(String message) {
        Map<String, String> fields = new HashMap<>();
        for (String field : message.split(",")) {
            if (field.length() > 1 && field.charAt(1) == '=') {
                fields.put(field.substring(0, 1), field.substring(2));
            }
        }
        return fields;
    }

    private static byte[] saltedPassword(String password, byte[] salt, int iterations) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 160)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha1(byte[] bytes) {
        return digest("SHA-1", bytes);
    }

    private static byte[] md5(String text) {
        return digest("MD5", text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
