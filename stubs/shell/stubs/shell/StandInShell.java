// Stand-in for the legacy `mongo` shell (versions 2.6 to 5.0, in no registry here) in this project's runs and
// tests, started by the script stubs/mongo: runs mongo-shell JavaScript read from stdin in Nashorn, against the
// server through mongo-java-driver 2.14.3, and prints what the legacy shell prints when stdin is piped.
package stubs.shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;

/**
 * A plain mongo shell. It prints no prompt, reads stdin line by line, treats lines starting with {@code use},
 * {@code show}, {@code it} and {@code exit} as shell commands, and runs other code as soon as its brackets
 * balance and it does not end in an operator. The value of each statement is printed as the legacy shell
 * prints it: strings verbatim, other values in its JSON dialect, cursors 20 documents at a time. The
 * shell's JavaScript API ({@code connect}, {@code db}, collections, cursors, {@code tojson}) is in
 * {@code shell.js}.
 * <p>
 * Usage: {@code mongo [--nodb] [--norc] [--ssl] [--sslAllowInvalidCertificates] [--version] [--help]
 * [host:port/db]}. Without {@code --nodb} it connects to the address (default {@code 127.0.0.1:27017/test});
 * without {@code --norc} it first runs {@code $HOME/.mongorc.js} when that exists.
 */
public final class StandInShell {

    /** The version {@code --version} and the start banner print. */
    static final String VERSION = "3.2.0";

    private static final Pattern SHELL_COMMAND = Pattern.compile("(use|show)\\s+(\\S+?);?|(it|exit);?");
    private static final String OPERATORS = "~!%^&*-+=|:,<>?.";
    private static final int CONNECT_TIMEOUT_MS = 5000;

    /** Kept so that the silenced driver logger is not collected and reset. */
    private static final java.util.logging.Logger DRIVER_LOGGER = java.util.logging.Logger.getLogger("org.mongodb.driver");

    private final PrintStream out;
    private final boolean ssl;
    private final boolean allowInvalidCertificates;
    private final ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();

    private StandInShell(PrintStream out, boolean ssl, boolean allowInvalidCertificates) throws IOException, ScriptException {
        this.out = out;
        this.ssl = ssl;
        this.allowInvalidCertificates = allowInvalidCertificates;
        engine.put("__shell", this);
        try (Reader script = new InputStreamReader(StandInShell.class.getResourceAsStream("shell.js"), StandardCharsets.UTF_8)) {
            engine.eval(script);
        }
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        boolean nodb = false, norc = false, ssl = false, allowInvalidCertificates = false;
        String address = "127.0.0.1:27017/test";
        for (String arg : args) {
            switch (arg) {
                case "--nodb": nodb = true; break;
                case "--norc": norc = true; break;
                case "--ssl": ssl = true; break;
                case "--sslAllowInvalidCertificates": allowInvalidCertificates = true; break;
                case "--version":
                    out.println("MongoDB shell version: " + VERSION);
                    return;
                case "--help":
                    printHelp(out);
                    return;
                default:
                    if (arg.startsWith("-")) {
                        out.println("Error parsing command line: unrecognised option '" + arg + "'");
                        out.println("try 'mongo --help' for more information");
                        System.exit(2);
                    }
                    // A later positional argument replaces the address in this stub, while the
                    // legacy shell runs further arguments as script files.
                    address = arg;
            }
        }
        // The driver logs through java.util.logging to stderr, which the caller reads as shell output.
        DRIVER_LOGGER.setLevel(Level.OFF);

        out.println("MongoDB shell version: " + VERSION);
        StandInShell shell = new StandInShell(out, ssl, allowInvalidCertificates);
        if (!nodb) {
            // A failed connect here prints an error and the stub goes on reading stdin, whereas
            // the legacy shell reports "exception: connect failed" and exits with a non-zero
            // status.
            shell.call("__run", "db = connect(" + shell.call("tojson", address) + ")");
        }
        File rc = new File(System.getenv().getOrDefault("HOME", System.getProperty("user.home")), ".mongorc.js");
        if (!norc && rc.isFile()) {
            shell.call("__run", new String(Files.readAllBytes(rc.toPath()), StandardCharsets.UTF_8));
        }
        shell.repl(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /**
     * This lists only the options the stub accepts; the legacy shell's help lists many more, such
     * as --quiet, --eval, --host and --port.
     */
    private static void printHelp(PrintStream out) {
        out.println("MongoDB shell version: " + VERSION);
        out.println("usage: mongo [options] [db address]");
        out.println("db address can be:");
        out.println("  foo                   foo database on local machine");
        out.println("  192.168.0.5:9999/foo  foo database on 192.168.0.5 machine on port 9999");
        out.println("Options:");
        out.println("  --nodb                           don't connect to mongod on startup - no 'db address' arg expected");
        out.println("  --norc                           will not run the \".mongorc.js\" file on start up");
        out.println("  --version                        show version information");
        out.println("  --help                           show this usage information");
        out.println("  --ssl                            use SSL for all connections");
        out.println("  --sslAllowInvalidCertificates    allow connections to servers with invalid certificates");
    }

    /** Reads statements until {@code exit} or the end of stdin, running each as soon as it is complete. */
    private void repl(BufferedReader in) throws IOException {
        StringBuilder pending = new StringBuilder();
        for (String line; (line = in.readLine()) != null; ) {
            if (pending.length() == 0) {
                Matcher command = SHELL_COMMAND.matcher(line.trim());
                if (command.matches()) {
                    if ("exit".equals(command.group(3))) {
                        out.println("bye");
                        return;
                    }
                    call("__shellCommand", command.group(3) != null ? command.group(3) : command.group(1), command.group(2));
                    continue;
                }
            }
            pending.append(line).append('\n');
            if (isComplete(pending)) {
                call("__run", pending.toString());
                pending.setLength(0);
            }
        }
    }

    /**
     * Tells whether the code can run: every bracket outside strings and comments is closed and the code does
     * not end in an operator ({@code ++}, {@code --} and {@code /}, which may end a regular expression,
     * excepted). An unterminated string counts as complete, so that its error is shown.
     */
    static boolean isComplete(CharSequence code) {
        int depth = 0;
        char last = ' ';
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            char next = i + 1 < code.length() ? code.charAt(i + 1) : ' ';
            if (c == '/' && next == '/') {
                while (i < code.length() && code.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && next == '*') {
                i = code.toString().indexOf("*/", i + 2);
                if (i < 0) {
                    return false;
                }
                i++;
            } else if (c == '"' || c == '\'') {
                for (i++; i < code.length() && code.charAt(i) != c && code.charAt(i) != '\n'; i++) {
                    if (code.charAt(i) == '\\') {
                        i++;
                    }
                }
                if (i >= code.length() || code.charAt(i) != c) {
                    return true;
                }
                last = c;
            } else if ((c == '+' || c == '-') && next == c) {
                last = ';';
                i++;
            } else if (!Character.isWhitespace(c)) {
                depth += "{[(".indexOf(c) >= 0 ? 1 : "}])".indexOf(c) >= 0 ? -1 : 0;
                last = c;
            }
        }
        return depth <= 0 && OPERATORS.indexOf(last) < 0;
    }

    private Object call(String function, Object... args) {
        try {
            return ((Invocable) engine).invokeFunction(function, args);
        } catch (ScriptException | NoSuchMethodException | RuntimeException e) {
            out.println("E QUERY    [thread1] Error: " + e.getMessage());
            return null;
        }
    }

    /** Prints one line; {@code print} in shell.js writes through here. */
    public void println(String line) {
        out.println(line);
    }

    /**
     * Opens a client to {@code host:port} (with SSL when the shell was started with {@code --ssl}) and checks
     * that the server answers, as the legacy shell's {@code connect} does.
     *
     * @throws IllegalStateException when the server cannot be reached
     */
    public MongoClient connect(String hostAndPort) throws GeneralSecurityException, UnknownHostException {
        MongoClientOptions.Builder options = MongoClientOptions.builder()
                .connectTimeout(CONNECT_TIMEOUT_MS).maxWaitTime(CONNECT_TIMEOUT_MS);
        if (ssl) {
            options.socketFactory(allowInvalidCertificates ? trustingSocketFactory() : SSLSocketFactory.getDefault());
        }
        MongoClient client = new MongoClient(new ServerAddress(hostAndPort), options.build());
        try {
            client.getDB("admin").command("isMaster").throwOnError();
            return client;
        } catch (MongoException e) {
            client.close();
            throw new IllegalStateException("couldn't connect to server " + hostAndPort + ", connection attempt failed", e);
        }
    }

    /** An SSL socket factory that accepts any server certificate ({@code --sslAllowInvalidCertificates}). */
    private static SSLSocketFactory trustingSocketFactory() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context.getSocketFactory();
    }
}
