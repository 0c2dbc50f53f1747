package t3.utils.mongodb.importexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.common.base.Strings;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.mongodb.DocumentRetriever;

/**
 * Imports and validates JSON files, and copies documents into a collection, as the documents view's
 * controller runs them, on its worker.
 */
public class DocumentImporterFromJsonFileTest {
    /**
     * The server, client and connection are opened once in connect and closed in disconnect, so
     * collections are shared across tests.
     */
    private static StandInServer server;
    private static MongoClient client;
    private static Connection connection;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the importer or validator reported. */
    private final StringBuilder reported = new StringBuilder();
    /**
     * Records "completed N", "aborted", or "failed" followed by the connection-error flag and the
     * message. JUnit makes a new instance for each test, so reported starts empty each time.
     */
    private final DocumentRetriever.Callbacks callbacks = new DocumentRetriever.Callbacks() {
        @Override
        public void queryCompleted(QueryResult result) {
            reported.append("completed ").append(result.getDocumentsProcessed());
        }

        @Override
        public void queryAborted(QueryResult result) {
            reported.append("aborted");
        }

        @Override
        public void queryFailed(QueryResult result, String errMsg, boolean isConnectionError) {
            reported.append("failed ").append(isConnectionError).append(' ').append(errMsg);
        }
    };

    @BeforeClass
    public static void connect() throws Exception {
        server = StandInServer.start(0, null);
        client = new MongoClient(StandInServer.HOST, server.getPort());
        ConnectionManager manager = new ConnectionManagerMongo();
        connection = manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort()));
    }

    @AfterClass
    public static void disconnect() {
        client.close();
        server.shutdown();
    }

    /**
     * Writes the text as UTF-8 into a new file in the temporary folder and returns its path.
     */
    private String write(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * Looks through this process's open descriptors under /proc/self/fd for a link to the file.
     * Links that vanish or cannot be read count as no match.
     */
    private static boolean isOpen(String file) throws Exception {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(file);
                } catch (Exception ex) {
                    return false;
                }
            });
        }
    }

    @Test
    public void importsCharactersAtChunkEdgesAndDocumentsWithoutIdAndClosesTheFile() throws Exception {
        DBCollection target = client.getDB("db").getCollection("imported");
        // The collection is dropped first because the server outlives a single test.
        target.drop();
        // The 'é' takes the bytes 65535 and 65536, across the edge of the first 64 KiB read.
        String text = Strings.repeat("a", 65535 - "{s: \"".length()) + "é";
        String file = write("{s: \"" + text + "\"}\n{n: 1}\n{n: 2}\n{n: 3}\n");
        new DocumentImporterFromJsonFile(connection, file, "db", "imported", DocumentInsertionMode.SKIP, callbacks).run();
        // Four documents are reported: the long one and three short ones.
        assertEquals("completed 4", reported.toString());
        assertEquals(text, target.findOne().get("s"));
        assertEquals(4, target.count());
        // The file is closed once the import ends.
        assertFalse(isOpen(file));
    }

    @Test
    public void copiesDocumentsWithoutIdEachAsANewDocument() throws Exception {
        DBCollection source = client.getDB("db").getCollection("source");
        source.drop();
        source.insert(new BasicDBObject("n", 1), new BasicDBObject("n", 2));
        DBCollection target = client.getDB("db").getCollection("copied");
        target.drop();
        // A command, as the driver's insert would give the null _id a new value.
        client.getDB("db").command(new BasicDBObject("insert", "copied")
                .append("documents", Arrays.asList(new BasicDBObject("_id", null).append("kept", true))));
        // The two source documents arrive with no _id, and the test expects each one to be
        // inserted as a new document rather than matched against the stored null _id.
        new DocumentExporterToCollection(client, "", "db", "source", null, new BasicDBObject("_id", 0), null, 0, 0,
                connection, "db", "copied", false, DocumentInsertionMode.SKIP, callbacks, null).run();
        assertEquals("completed 2", reported.toString());
        // The 3 documents are the stored null-_id one plus the two copies.
        assertEquals(3, target.count());
        // The stored document was not overwritten.
        assertEquals(1, target.count(new BasicDBObject("kept", true)));
    }

    @Test
    public void reportsAParseErrorWithItsPositionAndNotAsAConnectionError() throws Exception {
        // "{a: 1}\n" takes positions 0 to 6, so the "{b: " that follows runs from 7 to 10 and the
        // ']' falls at 11.
        String file = write("{a: 1}\n{b: ]}\n");
        new DocumentImporterFromJsonFile(connection, file, "db", "imported", DocumentInsertionMode.SKIP, callbacks).run();
        // A bad file is reported with the connection-error flag set to false.
        assertTrue(reported.toString(), reported.toString().startsWith("failed false JSON parse error at position 11:"));
        // The file is closed after a failed parse too.
        assertFalse(isOpen(file));
    }

    @Test
    public void reportsADocumentCutOffByTheEndOfTheFile() throws Exception {
        // The second line fills positions 7 to 20 and stops inside an object, so the error is
        // placed at 21, the end of the input.
        String file = write("{a: 1}\n[{b: 2}, {c: 3");
        new DocumentImporterFromJsonFile(connection, file, "db", "imported", DocumentInsertionMode.SKIP, callbacks).run();
        assertTrue(reported.toString(), reported.toString().startsWith("failed false JSON parse error at position 21:"));
        // Clearing the text lets the validator's report be checked on its own.
        reported.setLength(0);
        JsonValidatorRunnable validator = new JsonValidatorRunnable(file);
        validator.setCallbacks(callbacks);
        validator.run();
        assertTrue(reported.toString(), reported.toString().startsWith("failed false JSON parse error at position 21:"));
    }

    @Test
    public void validatorCountsBeforeItReportsCompletion() throws Exception {
        // The two documents inside the array count separately, so with {a: 1} the file holds 3.
        JsonValidatorRunnable validator = new JsonValidatorRunnable(write("{a: 1}\n[{b: 2}, {c: 3}]"));
        validator.setCallbacks(callbacks);
        validator.run();
        assertEquals("completed 3", reported.toString());
    }
}
