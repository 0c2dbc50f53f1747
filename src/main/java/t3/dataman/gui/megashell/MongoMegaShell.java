package t3.dataman.gui.megashell;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Resources;
import com.mongodb.BasicDBObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.pmw.tinylog.Logger;

import t3.utils.EnvironmentElement;
import t3.utils.MongoChef;
import t3.utils.OperatingSystem;
import t3.utils.StringHelpers;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoDbVersion;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.properties.AppProperties;
import t3.utils.ssh.Session;

/**
 * Default implementation of MegaShell which is able to execute commands
 * against a MongoDb database instance.
 * <p/>
 * Commands are enqueued by the caller using the execute() method and then run one at a time by passing those
 * cmds to the mongo shell process's stdin. After each set of commands, a marker string is also passed to the
 * shell, which echoes it back. This is so that we know when we are done reading the last cmd's output (i.e. there
 * will be a line in the output which starts with MARKER_PREFIX).
 * <p/>
 * After the commands have been executed, it's also possible to then execute an additional command which reports
 * the status of the shell ('t3_getStatus_xxx()'), according to the mongo shell function of the same name, and
 * this is read immediately after all real output + the marker line have been read, into this.shellStatus.
 */
@SuppressWarnings({"unchecked", "TryWithIdenticalCatches", "ThrowableResultOfMethodCallIgnored", "WeakerAccess"})
public class MongoMegaShell implements MegaShell {

    /**
     * An internal class to hold the request for the object 'MegaShell' to execute commands.
     */
    private static final class ExecuteCommandsRequest {

        public enum Flags {

            /**
             * To indicate that this request is sent explicitly to prepare the preamble.
             */
            IS_PREAMBLE_SEND_CMD
        }

        /**
         * Unique identifier for the request.
         */
        public final String id = UUID.randomUUID().toString();

        /**
         * The commands to execute.
         */
        public final String commands;

        /**
         * A callback which is called back with the ShellOutput object to report the results of the command.
         */
        public final Function<ShellOutput, Void> onOutputReceivedCallback;

        /**
         * Indicates whether to capture the shell's environment (e.g. all collections and js functions
         * etc) after executing the associated command(s).
         */
        public final boolean captureEnvironment;

        /**
         * Allows modifications to control the precise behaviour of this request.
         */
        public final Set<Flags> flags = EnumSet.noneOf(Flags.class);

        /**
         * Create request as follows, so that 'captureEnvironment' defaults to 'true'.
         *
         * @param commands                 The commands to execute.
         * @param onOutputReceivedCallback A callback which is called back with the ShellOutput object to
         *                                 report the results of the command.
         */
        private ExecuteCommandsRequest(String commands, Function<ShellOutput, Void> onOutputReceivedCallback) {
            this(commands, onOutputReceivedCallback, true);
        }

        /**
         * Create request as follows.
         *
         * @param commands                 The commands to execute.
         * @param onOutputReceivedCallback A callback which is called back with the ShellOutput object to
         *                                 report the results of the command.
         * @param captureEnvironment       Indicates whether to capture the shell's environment (e.g. all
         *                                 collections and js functions etc) after executing the associated
         *                                 command(s).
         */
        private ExecuteCommandsRequest(String commands, Function<ShellOutput, Void> onOutputReceivedCallback,
                                       boolean captureEnvironment) {

            this.commands = commands;
            this.onOutputReceivedCallback = onOutputReceivedCallback;
            this.captureEnvironment = captureEnvironment;
        }

        @Override
        public String toString() {
            return "ExecuteCommandsRequest{" +
                    "id='" + id + '\'' +
                    ", commands='" + commands + '\'' +
                    ", onOutputReceivedCallback=" + onOutputReceivedCallback +
                    ", captureEnvironment=" + captureEnvironment +
                    ", flags=" + flags +
                    '}';
        }
    }

    private static final class PreambleCollector implements Function<ShellOutput, Void> {

        private ShellOutput shellOutput = new ShellOutput("", 0);

        @Override
        public synchronized Void apply(ShellOutput output) {
            // Blank outputs add no text but still update status and the failure flag; non-blank
            // text is trimmed and ends in one newline.
            shellOutput = new ShellOutput(
                    Strings.nullToEmpty(output.getText()).trim().isEmpty() ? shellOutput.getText() :
                            shellOutput.getText() + Strings.nullToEmpty(output.getText()).trim() + '\n',
                    -1, // Determined in getShellOutput().
                    output.getShellStatus(), // Just use latest.
                    shellOutput.isShellProcessFailedToStart() || output.isShellProcessFailedToStart()
            );
            return null;
        }

        public synchronized ShellOutput getShellOutput() {
            // Counts newlines plus one; for example "a\nb\n" gives 3 because of the trailing
            // newline.
            int lineCount = 1;
            String text = shellOutput.getText();
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    lineCount++;
                }
            }
            return new ShellOutput(text, lineCount, shellOutput.getShellStatus(), shellOutput.isShellProcessFailedToStart());
        }
    }

    // A fresh random prefix per JVM makes it very unlikely that genuine command output starts with
    // the marker and ends a read early.
    private static final String MARKER_PREFIX = "3T@" + UUID.randomUUID().toString();
    // Dashes are replaced with underscores because the UUID becomes part of a JavaScript function
    // name, where '-' is not allowed.
    private static final String GET_STATUS_UUID = UUID.randomUUID().toString().replace('-', '_');
    private static final String GET_STATUS_CMD = "t3_getStatus_" + GET_STATUS_UUID + "()";
    private static final String CAPTURE_ENV_UUID = UUID.randomUUID().toString().replace('-', '_');
    private static final String CAPTURE_ENV_CMD = "t3_captureEnv_" + CAPTURE_ENV_UUID + "()";
    private static final ImmutableSet<String> T3_HELPER_CMDS = ImmutableSet.of(GET_STATUS_CMD, CAPTURE_ENV_CMD);

    private final MongoCommandParser mongoCommandParser = new MongoCommandParser();
    private final JsonParserMongoDB jsonParser = new JsonParserMongoDB();

    private final Runnable onProcessTerminatedCallback;

    private final String megaShellExecutablePath;

    /**
     * The mongo shell process.
     */
    private final Process mongoShellProcess;

    /**
     * A 'PrintWriter' which is used to send commands to the mongo shell process.
     */
    private final PrintWriter shellInputWriter;

    /**
     * A 'BufferedReader' which reads output from the mega shell.
     */
    private final BufferedReader shellOutputReader;

    /**
     * A queue of commands to execute against the mongo shell.
     */
    private final BlockingQueue<ExecuteCommandsRequest> commandsQueue = new LinkedBlockingQueue<>();

    /**
     * The thread which watches the commands queue and executes any enqueued commands.
     */
    private final Thread commandsExecutorThread;

    private final Session sshSession;

    private int sshLocalPort;

    /**
     * Initialised to 'true'.
     *
     * Will be set to 'false' when this mega shell is destroyed (i.e. when the megashell process has ended).
     */
    private volatile boolean processIsRunning = true;

    /**
     * 'true' once the utility functions from createUtilityFunctions() have been defined in the shell.
     */
    private volatile boolean utilsAvailable;

    /**
     * 'true' if we are to include a 3T status command when executing the preamble and requesting commands.
     */
    private volatile boolean includeStatus;

    /**
     * 'true' if we already sent the preamble.
     */
    private volatile boolean sentPreamble;

    /**
     * 'true' if auto complete is enabled.
     */
    private volatile boolean isAutoCompleteEnabled = true;

    /**
     * The environment captured from the shell, mapping each key reported by the capture function to the
     * elements listed under it.
     */
    private volatile Map<String, List<EnvironmentElement>> shellEnvironment = new HashMap<>();

    /**
     * Gets updated after each message is received from the shell if possible.
     */
    private ShellStatus shellStatus;

    /**
     * The database the shell is on: the one it connects to, then the db of each status it reports,
     * which follows "use".
     */
    private volatile String currentDb;

    /**
     * Starts a new mongo shell process and connects it to the given database.
     *
     * @param connection                    Connection settings to use.
     * @param db                            The database to connect to - can be null, in which case we will
     *                                      connect to "test."
     * @param onPreambleReceivedCallback    The callback to notify of the preamble received when process starts.
     * @param megaShellTerminatedCallback   The runnable to invoke when the mongo shell process terminates.
     * @param megaShellExecutablePath       Path to the shell executable to use.
     *
     * This invokes the passed callback to report the results of trying to connect to the mega shell.
     */
    public MongoMegaShell(Connection connection,
                          String db,
                          Function<ShellOutput, Void> onPreambleReceivedCallback,
                          Runnable megaShellTerminatedCallback,
                          String megaShellExecutablePath) throws Exception {

        this.onProcessTerminatedCallback = megaShellTerminatedCallback;

        this.megaShellExecutablePath = megaShellExecutablePath;

        this.currentDb = Strings.nullToEmpty(db).trim().isEmpty() ? "test" : db;

        this.sshSession = connection.getConnectionInfo().isUseSSH() ?
                Session.Factory.createSession(connection.getConnectionInfo()) :
                null;

        if (null != this.sshSession) {
            this.sshLocalPort = this.sshSession.getPortForwarding(connection.getCurrentServer().getHost(),
                    connection.getCurrentServer().getPort());
        }

        List<String> shellCommand = createShellCommand(connection);

        ProcessBuilder processBuilder = new ProcessBuilder(shellCommand);

        // Stderr is merged into stdout so error text is read, in order, by readShellOutput before
        // the marker.
        processBuilder.redirectErrorStream(true);

        // HOME is pointed at a private .3T directory, so a shell rc file is looked up there rather
        // than in the user's home.
        processBuilder.environment().put("HOME", System.getProperty("user.home") + File.separatorChar + ".3T");

        this.mongoShellProcess = processBuilder.start();

        // Auto-flush on println is needed because each command must reach the shell before the
        // blocking read for its marker.
        this.shellInputWriter = new PrintWriter(mongoShellProcess.getOutputStream(), true);

        this.shellOutputReader = new BufferedReader(new InputStreamReader(mongoShellProcess.getInputStream()));

        this.commandsExecutorThread = createCommandsExecutorThread();

        this.commandsExecutorThread.start();

        // Connect to mongo

        startShell(connection, db, onPreambleReceivedCallback);

        // Detect when the process terminates

        Thread terminationListenerThread = createTerminationListenerThread(shellCommand, onPreambleReceivedCallback);

        terminationListenerThread.start();
    }

    private void startShell(Connection connection,
                            String db,
                            Function<ShellOutput, Void> onPreambleReceivedCallback) {
        PreambleCollector preambleCollector = new PreambleCollector();

        // Connecting waits until the utility definitions have run, so the status and env helpers
        // exist before any auth or preamble request.
        createUtilityFunctions(output -> {
            connect(connection, db, onPreambleReceivedCallback, preambleCollector);
            return null;
        }, preambleCollector);
    }

    /**
     * Creates utility functions in the shell session, as defined in the 'mega_shell_utils.js' file.
     *
     * @param onCreatedUtilitiesCallback Callback to invoke once utils have been created.
     * @param preambleCollector          Once utils are in place, this object will be supplied all the output from
     *                                   creating these utils, so that it can collect it all and finally supply to
     *                                   client at end of preamble.
     */
    private void createUtilityFunctions(Function<ShellOutput, Void> onCreatedUtilitiesCallback,
                                                PreambleCollector preambleCollector) {

        String utilDefs = null;
        try {
            utilDefs = Resources.toString(Resources.getResource("mega_shell_utils.js"), Charsets.UTF_8);
        } catch (IOException e) {
            Logger.error(e, "Unable to load mega shell utils.");
        }

        // Create utility functions.

        if (utilDefs != null) {

            // Only the first occurrence of each placeholder is replaced, so the script must
            // contain each one once.
            String defineUtilsCmd = utilDefs
                    .replaceFirst("@GET_STATUS_UUID@", GET_STATUS_UUID)
                    .replaceFirst("@CAPTURE_ENV_UUID@", CAPTURE_ENV_UUID);

            this.commandsQueue.add(new ExecuteCommandsRequest(defineUtilsCmd, output -> {
                utilsAvailable = true;
                preambleCollector.apply(output);
                onCreatedUtilitiesCallback.apply(output); // Report that the utils have been created.
                return null;
            }));
        } else {
            // Without the utility script, utilsAvailable stays false, so status and env capture
            // are never done; connect still goes ahead.
            onCreatedUtilitiesCallback.apply(null);
        }
    }

    private List<String> createShellCommand(Connection connection) throws
            ShellExecutableNotFoundException {

        ImmutableList.Builder<String> shellCommand = ImmutableList.builder();

        shellCommand.add(this.megaShellExecutablePath);

        if (connection.getConnectionInfo().isUseSSL()) {

            boolean megaShellExecutableSupportsSSL = isSupportsSSL(megaShellExecutablePath);

            if (!megaShellExecutableSupportsSSL) {
                throw new RuntimeException("Connection requires SSL but the configured shell executable '" +
                        megaShellExecutablePath + "' does not support it.");
            }

            shellCommand.add("--ssl");

            if (connection.getConnectionInfo().isAcceptSelfSignedCerts()) {

                String version = getShellVersion(megaShellExecutablePath);

                // --sslAllowInvalidCertificates is only added for shell version 2.6 or later;
                // older or unknown versions (null) connect with plain --ssl.
                if (MongoDbVersion.isAtLeast(version, 2, 6)) {
                    shellCommand.add("--sslAllowInvalidCertificates");
                }
            }
        }

        boolean megaShellLoadResourceFile = AppProperties.INSTANCE.getMegaShellLoadResourceFile();

        if (!megaShellLoadResourceFile) {
            shellCommand.add("--norc");
        }

        // --nodb starts the shell unconnected; the connection is made later by the queued
        // connect() command, after the utilities are defined.
        shellCommand.add("--nodb");

        return shellCommand.build();
    }

    /**
     * Escapes a value for use inside a double-quoted JavaScript string literal.
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first; otherwise the backslashes added for quotes would be
        // doubled again. For example, a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void connect(Connection connection,
                         String db,
                         Function<ShellOutput, Void> onPreambleReceivedCallback,
                         PreambleCollector
                                 preambleCollector) {

        // Enqueue the command to connect to the Mongo database.

        String host, port;

        if (connection.getConnectionInfo().isUseSSH()) {
            host = "localhost";
            port = String.valueOf(this.sshLocalPort);
        } else {
            host = connection.getCurrentServer().getHost();
            port = String.valueOf(connection.getCurrentServer().getPort());
        }

        // A null or blank db falls back to "test"; the original db string, untrimmed, is used
        // otherwise.
        String targetDb = Strings.nullToEmpty(db).trim().isEmpty() ? "test" : db;

        String connectionString = host + ":" + port + "/" + targetDb;

        String connectCmd = "db = connect(\"" + connectionString + "\");";

        this.commandsQueue.add(new ExecuteCommandsRequest(connectCmd, connectOutput -> {

            // On success the connect command prints lines whose last line is the database name;
            // that line is stripped and used as the success test.
            String[] split = connectOutput.getText().split("\n");

            boolean connectSucceeded;

            if (split.length > 0) {

                StringBuilder allButLastLine = new StringBuilder();
                for (int i = 0; i < split.length - 1; i++) {
                    allButLastLine.append(split[i]);
                    allButLastLine.append('\n');
                }
                String lastLine = split[split.length - 1];

                // An empty split array cannot occur for an empty string in Java (it yields [""]),
                // so in practice failure is decided by this comparison.
                connectSucceeded = Strings.nullToEmpty(lastLine).trim().equals(targetDb);

                // On success only the lines before the database name are kept in the preamble; on
                // failure the whole output is kept so the error text is shown.
                preambleCollector.apply(connectSucceeded ?
                        new ShellOutput(allButLastLine.toString(), split.length - 1) :
                        connectOutput);

            } else {
                connectSucceeded = false;
            }

            if (connectSucceeded) {

                ConnectionInfo connectionInfo = connection.getConnectionInfo();

                if (connectionInfo.isUseAuthentication()) {

                    boolean authAndTargetDbsDiffer =
                            connectionInfo.getUserDB() != null && !connectionInfo.getUserDB().equals(targetDb);

                    // When the user's auth database differs from the target, the shell switches to
                    // it, authenticates, then switches back to the target database.
                    if (authAndTargetDbsDiffer) {

                        final String useAuthenticationDbCmd = "use " + connectionInfo.getUserDB();
                        this.commandsQueue.add(new ExecuteCommandsRequest(useAuthenticationDbCmd, null));

                        final String authCmd = "db.auth(\"" + escapeJsString(connectionInfo.getUserName()) +
                                "\", \"" + escapeJsString(new String(connectionInfo.getUserPassword())) + "\");";

                        // Auth output "1" counts as success; anything else, including empty
                        // output, is failure.
                        this.commandsQueue.add(new ExecuteCommandsRequest(authCmd, authOutput -> {

                            boolean authSucceeded = Strings.nullToEmpty(authOutput.getText()).trim().equals("1");

                            if (authSucceeded) {

                                preambleCollector.apply(new ShellOutput("authenticated\n", 1));

                                String useDbCmd = "use " + targetDb;
                                MongoMegaShell.this.commandsQueue.add(new ExecuteCommandsRequest(useDbCmd, null));

                                // The preamble is queued after "use targetDb", so it is sent once
                                // the database switch has run.
                                sendPreamble(preambleCollector, onPreambleReceivedCallback);

                            } else {

                                preambleCollector.apply(new ShellOutput(
                                        "authentication failed, please review connection settings.\n", 1, true));

                                // The preamble is queued before exit so the client gets the
                                // failure text; exit then ends the process and the termination
                                // listener runs.
                                sendPreamble(preambleCollector, onPreambleReceivedCallback);

                                final String exitCmd = "exit";
                                MongoMegaShell.this.commandsQueue.add(new ExecuteCommandsRequest(exitCmd, null));
                            }

                            return null;
                        }));

                    } else {

                        final String authCmd = "db.auth(\"" + escapeJsString(connectionInfo.getUserName()) + "\", \"" +
                                escapeJsString(new String(connectionInfo.getUserPassword())) + "\");";

                        this.commandsQueue.add(new ExecuteCommandsRequest(authCmd, authOutput -> {

                            boolean authSucceeded = Strings.nullToEmpty(authOutput.getText()).trim().equals("1");

                            if (authSucceeded) {
                                preambleCollector.apply(new ShellOutput("authenticated\n", 1));
                                sendPreamble(preambleCollector, onPreambleReceivedCallback);
                            } else {

                                preambleCollector.apply(new ShellOutput(
                                        "authentication failed, please review connection settings.\n", 1, true));

                                sendPreamble(preambleCollector, onPreambleReceivedCallback);

                                final String exitCmd = "exit";

                                MongoMegaShell.this.commandsQueue.add(new ExecuteCommandsRequest(exitCmd, null));
                            }

                            return null;
                        }));
                    }

                } else {
                    sendPreamble(preambleCollector, onPreambleReceivedCallback);
                }

            } else {

                sendPreamble(preambleCollector, onPreambleReceivedCallback);

                final String exitCmd = "exit";
                MongoMegaShell.this.commandsQueue.add(new ExecuteCommandsRequest(exitCmd, null));
            }

            return null;
        }));
    }

    private void sendPreamble(PreambleCollector preambleCollector,
                              Function<ShellOutput, Void> onPreambleReceivedCallback) {

        // Setting includeStatus here lets the preamble-send request and all later requests append
        // the status command.
        this.includeStatus = true; // Now we are ready/about to be ready to send a preamble...

        // Send a final message to report that we have sent the preamble.

        ExecuteCommandsRequest sendPreambleCmd = new ExecuteCommandsRequest(" ", output -> {

            preambleCollector.apply(output);

            // The collector's full text goes to the caller only once, after every preamble step
            // has run in queue order.
            onPreambleReceivedCallback.apply(preambleCollector.getShellOutput());

            this.sentPreamble = true;

            return null;
        });

        sendPreambleCmd.flags.add(ExecuteCommandsRequest.Flags.IS_PREAMBLE_SEND_CMD);

        this.commandsQueue.add(sendPreambleCmd);
    }

    /**
     * Gets the version of the specified shell executable or null if it cannot be determined.
     */
    private String getShellVersion(String megaShellExecutablePath) {

        Process p = null;

        try {

            if (Strings.nullToEmpty(megaShellExecutablePath).trim().isEmpty() ||
                    !new File(megaShellExecutablePath).exists()) return null;

            ProcessBuilder pb = new ProcessBuilder(megaShellExecutablePath, "--version");

            pb.redirectErrorStream(true);

            p = pb.start();

            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String s;
            long started = System.currentTimeMillis();
            final long timeout = 10000L;

            // The timeout is only checked between lines, so a readLine that blocks without output
            // is not cut short.
            while ((s = br.readLine()) != null && (System.currentTimeMillis() - started < timeout)) {

                List<String> split = Splitter.onPattern("\\s+").trimResults().splitToList(s);

                String version = split.isEmpty() ? "" : split.get(split.size() - 1);

                if (MongoDbVersion.isVersionNumber(version)) return version;
            }

        } catch (Exception e) {
            Logger.warn(e, "Encountered exception whilst attempting to determine version number of " +
                    "shell executable '" + megaShellExecutablePath + "'.");
        } finally {
            if (p != null) p.destroy();
        }

        return null;
    }

    /**
     * Determines whether the specified shell executable supports SSL by scanning the output of running it
     * with the '--help' flag.
     */
    private boolean isSupportsSSL(String megaShellExecutablePath) {

        Process p = null;

        try {

            if (Strings.nullToEmpty(megaShellExecutablePath).trim().isEmpty() ||
                    !new File(megaShellExecutablePath).exists()) return false;

            ProcessBuilder pb = new ProcessBuilder(megaShellExecutablePath, "--help");

            pb.redirectErrorStream(true);

            p = pb.start();

            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String s;
            long started = System.currentTimeMillis();
            final long timeout = 10000L;

            while ((s = br.readLine()) != null && (System.currentTimeMillis() - started < timeout)) {

                // Matches a help line where --ssl is indented and followed by whitespace, so
                // options like --sslPEMKeyFile do not count.
                if (s.matches("\\s+--ssl\\s+.*")) return true;
            }

        } catch (Exception e) {
            Logger.warn(e, "Encountered exception whilst attempting to determine SSL availability of " +
                    "shell executable '" + megaShellExecutablePath + "'.");
        } finally {
            if (p != null) p.destroy();
        }

        return false;
    }

    private Thread createCommandsExecutorThread() {

        return new Thread(() -> {

            // take() blocks; destroy() interrupts the thread so the loop can see processIsRunning
            // is false and end.
            while (this.processIsRunning) {

                try {

                    ExecuteCommandsRequest executeCommandsRequest = this.commandsQueue.take();

                    if (executeCommandsRequest != null) executeRequest(executeCommandsRequest);

                } catch (InterruptedException e) {

                    // An interrupt after destroy is expected and not logged.
                    if (this.processIsRunning) {
                        Logger.warn(e, "Unexpected interrupted exception.");
                    }

                } catch (Exception e) {
                    Logger.warn(e, "Encountered exception whilst executing commands.");
                }
            }
        });
    }

    private void executeRequest(ExecuteCommandsRequest executeCommandsRequest) {

        // The commands and then the marker are written before any read, so the single blocking
        // read below collects all of this request's output and nothing from the next request.
        this.shellInputWriter.
                println(convertToDefaultCharsetFromUtf8IfRequired(executeCommandsRequest.commands));

        this.shellInputWriter.
                println(convertToDefaultCharsetFromUtf8IfRequired(createMarker(executeCommandsRequest.id)));

        // This must finish before the status or env commands are written; otherwise their output
        // would be merged into the user's output.
        ShellOutput shellOutput = readShellOutput();

        // Status and environment capture need the utility functions to exist; before they are
        // defined, calling them would only produce errors that then fail to parse.
        if (this.processIsRunning && executeCommandsRequest.captureEnvironment &&
                this.utilsAvailable && this.includeStatus) {

            try {
                ExecuteCommandsRequest getStatusRequest = new ExecuteCommandsRequest(GET_STATUS_CMD, null);

                this.shellInputWriter.
                        println(convertToDefaultCharsetFromUtf8IfRequired(getStatusRequest.commands));

                this.shellInputWriter.
                        println(convertToDefaultCharsetFromUtf8IfRequired(createMarker(getStatusRequest.id)));

                ShellOutput getStatusOutput = readShellOutput();

                BasicDBObject status = null;
                try {
                    status = jsonParser.parse(getStatusOutput.getText());
                } catch (JsonParseException e) {
                    Logger.error(e, "Unable to parse status '" + getStatusOutput.getText() + "'.");
                }

                if (status != null) {
                    this.shellStatus = new ShellStatus((Boolean) status.get("statusOk"),
                            (String) status.get("host"),
                            (String) status.get("process"),
                            (String) status.get("version"),
                            (String) status.get("state"),
                            (String) status.get("db"));

                    if (this.shellStatus.isStatusOk() && !Strings.isNullOrEmpty(this.shellStatus.getDb())) {
                        this.currentDb = this.shellStatus.getDb();
                    }

                    // Update the shell output object with the new shell status.
                    shellOutput = new ShellOutput(shellOutput.getText(), shellOutput.getLineCount(), shellStatus);
                }

                // UPDATE ENVIRONMENT IF REQUIRED. -----------------------------------------------------------------

                if (this.isAutoCompleteEnabled) {

                    // The environment is captured only from the preamble-send request onwards, so
                    // connect and auth steps do not trigger a capture.
                    boolean sendingPreambleOrLater =
                            executeCommandsRequest.flags.contains(ExecuteCommandsRequest.Flags.IS_PREAMBLE_SEND_CMD)
                                    || this.sentPreamble;

                    if (sendingPreambleOrLater) {

                        ExecuteCommandsRequest captureEnvRequest = new ExecuteCommandsRequest(CAPTURE_ENV_CMD, null);

                        this.shellInputWriter.
                                println(convertToDefaultCharsetFromUtf8IfRequired(captureEnvRequest.commands));

                        this.shellInputWriter.
                                println(convertToDefaultCharsetFromUtf8IfRequired(
                                        createMarker(captureEnvRequest.id)));

                        Stopwatch stopwatch = Stopwatch.createStarted();

                        ShellOutput captureEnvOutput = readShellOutput();

                        Logger.debug("Captured shell env in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms.");

                        BasicDBObject shellEnv = null;

                        try {
                            shellEnv = jsonParser.parse(captureEnvOutput.getText());
                        } catch (JsonParseException e) {
                            Logger.error(e, "Unable to parse captured env for commands '" +
                                    executeCommandsRequest.commands + "':\n" + captureEnvOutput.getText() + "\n");
                        }

                        if (shellEnv != null) {

                            // A new map is built and assigned, rather than the old one cleared, so
                            // getEnvironment callers on other threads never see a half-filled map.
                            Map<String, List<EnvironmentElement>> environment = new HashMap<>();

                            Iterator<Map.Entry<String, Object>> iterator = shellEnv.entrySet().iterator();

                            while (iterator.hasNext()) {

                                Map.Entry<String, Object> entry = iterator.next();

                                // Each value is expected to be a list of [name, type] pairs; a
                                // different shape throws here and is caught by the outer catch,
                                // leaving the previous environment in place.
                                List<List<String>> environmentData = (List<List<String>>) entry.getValue();

                                List<EnvironmentElement> environmentElements = new ArrayList<>();

                                for (List<String> nameAndType : environmentData) {

                                    String name = nameAndType.get(0);

                                    // Skip our own helper functions.

                                    boolean isT3HelperCmd = false;

                                    for (String cmd : T3_HELPER_CMDS) {

                                        // The captured name lacks the trailing "()" that
                                        // GET_STATUS_CMD and CAPTURE_ENV_CMD carry; only the whole
                                        // name matches, so a user global such as "t3" is kept.
                                        if (cmd.equals(name + "()")) {
                                            isT3HelperCmd = true;
                                            break;
                                        }
                                    }

                                    if (!isT3HelperCmd) {
                                        String type = nameAndType.get(1);
                                        environmentElements.add(new EnvironmentElement(name, type, ""));
                                    }
                                }

                                environment.put(entry.getKey(), environmentElements);
                            }

                            this.shellEnvironment = environment;

                            Logger.debug(
                                    "Updated shell env in " + stopwatch.stop().elapsed(TimeUnit.MILLISECONDS) + " ms in total."
                            );
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // If we have outputs to report...

        if (executeCommandsRequest.onOutputReceivedCallback != null) {
            executeCommandsRequest.onOutputReceivedCallback.apply(shellOutput);
        }
    }

    /**
     * Reads all output from the shell up to (but not including) the first line starting with the marker prefix.
     *
     * @return All of the output from the shell up to (but not including) the first line starting with the marker
     * prefix.
     */
    private ShellOutput readShellOutput() {

        final long interReadPause = 10L;

        StringBuilder text = new StringBuilder();

        int lineCount = 0;

        while (this.processIsRunning) {

            try {

                String line = convertFromDefaultCharsetToUtf8IfRequired(this.shellOutputReader.readLine());

                // A null line means end of stream; the loop sleeps and retries until destroy()
                // clears processIsRunning, then returns what it has.
                if (line == null) {
                    interReadSleep(interReadPause);

                } else if (line.startsWith(MARKER_PREFIX)) {

                    break;

                } else {

                    text.append(line);
                    text.append('\n');
                    lineCount++;
                }

            } catch (IOException e) {

                Logger.warn(e, "Encountered exception reading shell output.");

                interReadSleep(interReadPause);
            }
        }

        return new ShellOutput(text.toString(), lineCount);
    }

    private String convertFromDefaultCharsetToUtf8IfRequired(String line) {

        if (!StandardCharsets.UTF_8.equals(Charset.defaultCharset())) {
            line = StringHelpers.convertCharset(line, Charset.defaultCharset(), StandardCharsets.UTF_8);
        }
        return line;
    }

    private String convertToDefaultCharsetFromUtf8IfRequired(String line) {

        if (!StandardCharsets.UTF_8.equals(Charset.defaultCharset())) {
            line = StringHelpers.convertCharset(line, StandardCharsets.UTF_8, Charset.defaultCharset());
        }
        return line;
    }

    private void interReadSleep(long interReadPause) {

        try {
            Thread.sleep(interReadPause);
        } catch (InterruptedException e) {
            Logger.debug(e, "Interrupted during inter read pause.");
        }
    }

    private Thread createTerminationListenerThread(List<String> startCmd,
                                                   Function<ShellOutput, Void> onPreambleReceivedCallback) {

        return new Thread(() -> {

            try {

                this.mongoShellProcess.waitFor();

                // If the process ended before the preamble was delivered, the caller gets a
                // start-failure message as its preamble instead.
                if (!this.sentPreamble) {

                    String error = "Warning: " + MongoChef.getAppName() + " was unable to start the mongo shell " +
                            "executable.\n\nThis is an executable called '" + "mongo" +
                            "' on Mac and Linux systems or \n'" + "mongo.exe" +
                            "' on Windows systems.\n\n" + "Attempted to execute:\n" +
                            Joiner.on(' ').join(startCmd) + "\n\n" +
                            "Please review the settings on the 'Shell' page in the 'Preferences...' dialog,\n" +
                            "which is accessible from the " + (OperatingSystem.isMac() ? "'3T " + MongoChef.getAppName() + "' " +
                            "application" : "'Edit'") + " menu.\n";

                    onPreambleReceivedCallback.apply(
                            new ShellOutput(error, StringHelpers.countLines(error), true));
                }

                // destroy runs before the terminated callback, so the callback sees the shell
                // already marked as stopped.
                destroy();

                onProcessTerminatedCallback.run();

            } catch (InterruptedException e) {
                Logger.debug(e, "Mongo shell termination listener process was interrupted.");
            }
        });
    }

    @Override
    public boolean isExecutable(String commands) {
        return this.mongoCommandParser.isBalanced(commands);
    }

    @Override
    public void execute(String commands, Function<ShellOutput, Void> onOutputReceivedCallback) {
        execute(commands, onOutputReceivedCallback, true);
    }

    @Override
    public void execute(String commands,
                        Function<ShellOutput, Void> onOutputReceivedCallback,
                        boolean captureEnvironment) {

        // Requests after the process has stopped fail, as no output would come for them; blank
        // ones are dropped without calling the callback.
        if (!this.processIsRunning) throw new IllegalStateException("The shell has ended.");

        String cmds = Strings.nullToEmpty(commands).trim();
        if (cmds.isEmpty()) return;

        this.commandsQueue.add(new ExecuteCommandsRequest(cmds, onOutputReceivedCallback, captureEnvironment));
    }

    private String createMarker(String id) {
        // The marker is sent as a quoted string literal so the shell echoes it back verbatim;
        // readShellOutput stops at the first line starting with MARKER_PREFIX, and the per-request
        // id after '@' keeps markers distinct.
        return "\"" + MARKER_PREFIX + "@" + id + "\"";
    }

    @Override
    public Map<String, List<EnvironmentElement>> getEnvironment() {
        return this.shellEnvironment;
    }

    @Override
    public ShellStatus getShellStatus() {
        return this.shellStatus;
    }

    public String getCurrentDb() {
        return this.currentDb;
    }

    @Override
    public void destroy() {

        // Repeated calls, such as from the termination listener after an explicit destroy, return
        // here and do nothing.
        if (!this.processIsRunning) return; // Already closed.

        this.processIsRunning = false;

        this.commandsExecutorThread.interrupt();

        if (this.sshSession != null) sshSession.close();

        this.mongoShellProcess.destroy();
    }
}
