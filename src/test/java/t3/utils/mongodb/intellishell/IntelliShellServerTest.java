/*
 * Runs IntelliShellServer against a MongoDB server from StandInServer and a mongo shell found
 * through ShellExecutablePath. Each script goes in as an IntelliShellExecuteCommand whose callback
 * pushes every output part onto a queue, and run() drains a fixed number of parts into one-line
 * summaries. The test checks that use changes the database of later commands, which results come
 * back as document collections, and that assigning db flips the potential invalidation flag before
 * a raw-mode run.
 */
package t3.utils.mongodb.intellishell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.dataman.gui.megashell.ShellExecutablePath;
import t3.utils.connman.mongodb.ConnectionManagerMongo;

/**
 * Routes scripts through the driver and the stand-in mongo shell.
 */
public class IntelliShellServerTest {

    /** Runs the script and returns its first n parts, each as its class name, title and text. */
    private static List<String> run(IntelliShellServer server, String script, boolean raw, int n) throws InterruptedException {
        // A blocking queue lets the test thread wait for parts that the callback adds.
        BlockingQueue<IntelliShellOutputPart> parts = new LinkedBlockingQueue<>();
        server.execute(new IntelliShellExecuteCommand(script, raw, part -> {
            parts.add(part);
            return null;
        }));
        List<String> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Waits up to 60 seconds for each part; if none comes, poll returns null and the next
            // line throws, which fails the test.
            IntelliShellOutputPart part = parts.poll(60, TimeUnit.SECONDS);
            // Process text is summarised by its text, a document collection by its document count,
            // and any other part by its shell output.
            String text = part instanceof IntelliShellProcessText ? ((IntelliShellProcessText) part).getProcessText()
                    : part instanceof IntelliShellStaticDocumentCollection ? ((IntelliShellStaticDocumentCollection) part).getDocuments().size() + ""
                    : part.getShellOutput().getText();
            // Trimming drops trailing newlines, so a Text part holding "switched to db other" plus
            // a newline becomes "IntelliShellProcessText Text: switched to db other".
            result.add(part.getClass().getSimpleName() + " " + part.getTitle() + ": " + text.trim());
        }
        return result;
    }

    @Test
    public void followsUseAndSendsEverythingToTheShellOnceTheConnectionMayHaveChanged() throws Exception {
        StandInServer standIn = StandInServer.start(0, null);
        MongoClient client = new MongoClient(StandInServer.HOST, standIn.getPort());
        IntelliShellServer server = null;
        try {
            // Seeds shop.c with the single document _id 1 that the find after connect returns.
            client.getDB("shop").getCollection("c").insert(new BasicDBObject("_id", 1));
            ConnectionManagerMongo manager = new ConnectionManagerMongo();
            String uri = "127.0.0.1:" + standIn.getPort();
            // The server starts on database shop; the callback and the runnable given here do
            // nothing.
            server = new IntelliShellServer(manager.connect(manager.fromUri("mongodb://" + uri)), "shop", p -> null, () -> { },
                    ShellExecutablePath.get());

            // After use other, the insert and the aggregate both act on other.c, so the $match
            // finds the one document just inserted.
            assertEquals(List.of("IntelliShellProcessText Text: switched to db other",
                    "IntelliShellProcessText Text: WriteResult({ \"nInserted\" : 1 })",
                    "IntelliShellStaticDocumentCollection Aggregate: 1"),
                    run(server, "use other\ndb.c.insert({a: 1})\ndb.c.aggregate([{$match: {a: 1}}])", false, 3));
            // A script with nothing to run still yields one part, with empty text.
            assertEquals(List.of("IntelliShellProcessText Text: "), run(server, "// nothing to run", false, 1));
            // A find on a variable that the script sets first runs in the shell after it
            assertEquals(List.of("IntelliShellProcessText Text: ", "IntelliShellProcessText Text: "),
                    run(server, "var k = 2\ndb.c.find({_id: k})", false, 2));
            // Neither use nor a local variable marks the connection as potentially invalid.
            assertFalse(server.isConnectionPotentiallyInvalid());

            // Expected: the shell's connect echo with the URI and database, then the seeded shop.c
            // document as a collection titled Document.
            assertEquals(List.of("IntelliShellProcessText Text: connecting to: " + uri + "/shop\nshop",
                    "IntelliShellStaticDocumentCollection Document: 1"),
                    run(server, "db = connect('" + uri + "/shop')\ndb.c.find()", false, 2));
            assertTrue(server.isConnectionPotentiallyInvalid());
            // With raw set to true, the same find comes back as one IntelliShellRawShellOutput
            // holding the shell's printed document.
            assertEquals(List.of("IntelliShellRawShellOutput Shell Output: { \"_id\" : 1 }"), run(server, "db.c.find()", true, 1));
        } finally {
            // server stays null if setup fails before it is built; cleanup runs in the reverse
            // order of creation.
            if (server != null) {
                server.destroy();
            }
            client.close();
            standIn.shutdown();
        }
    }
}
