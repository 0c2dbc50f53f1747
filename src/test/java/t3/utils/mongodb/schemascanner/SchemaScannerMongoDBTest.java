/*
 * Runs the MongoDB schema scanner against a StandInServer holding a small "shapes" collection and
 * checks the field paths and type lists it reports. Each test turns the reported schema Document
 * into one "path: types; …" line. One MongoClient seeds the data and one Connection drives every
 * scan, both set up once for the class and closed afterwards. The last test drives the same scan
 * through the collection viewer's menu and a SchemaScannerView tab, including cancelling a long
 * scan.
 */
package t3.utils.mongodb.schemascanner;

import static org.junit.Assert.assertEquals;
import static t3.utils.docsview.mongodb.UserActions.waitFor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.base.Strings;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.docsview.mongodb.CollectionDocsView;
import t3.utils.docsview.mongodb.UserActions;
import t3.utils.document.Document;
import t3.utils.document.Field;

public class SchemaScannerMongoDBTest {
    private static StandInServer server;
    private static MongoClient client;
    private static Connection connection;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port is read back with server.getPort() everywhere, so the client, the connection
        // URI and the later tabs all reach this same server.
        server = StandInServer.start(0, null);
        client = new MongoClient(StandInServer.HOST, server.getPort());
        DBCollection shapes = client.getDB("db").getCollection("shapes");
        // Inserted oldest to newest. Document 1 carries only "old". Document 2 has an Int32 age, a
        // mixed array and an embedded address. Document 3 has an Int64 age, an array of objects
        // and a string address. This gives the scanner several types per path.
        shapes.insert(new BasicDBObject("_id", 1).append("old", true));
        shapes.insert(new BasicDBObject("_id", 2).append("name", "ann").append("age", 30).append("tags", Arrays.asList("a", 1))
                .append("address", new BasicDBObject("city", "Oslo").append("zip", 123)));
        shapes.insert(new BasicDBObject("_id", 3).append("name", "bob").append("age", 40L)
                .append("tags", Arrays.asList(new BasicDBObject("k", "x"))).append("address", "unknown"));
        ConnectionManager manager = new ConnectionManagerMongo();
        // This connection is shared by scan() and by the views in the UI test; the MongoClient
        // above is only used to write test data.
        connection = manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort()));
    }

    @AfterClass
    public static void stopServer() {
        client.close();
        server.shutdown();
    }

    /**
     * Bridges the callback-based scanner to a blocking call: the callback completes a future, and
     * the test waits on it for up to 20 seconds. It also checks that the schema is named
     * "db.<collection>" before flattening it with text().
     */
    private static String scan(String collection, int numDocs, boolean isIgnoreArrayElements) throws Exception {
        CompletableFuture<Document> schema = new CompletableFuture<>();
        new SchemaScannerMongoDB().readAndScanDocuments(connection, "db", collection, numDocs, isIgnoreArrayElements, (schemaDoc, errorOccurred) -> {
            // Once the future has failed, the complete() that follows has no effect. get() then
            // throws an ExecutionException wrapping the "scan failed" error instead of returning a
            // partial schema.
            if (errorOccurred) {
                schema.completeExceptionally(new AssertionError("scan failed"));
            }
            schema.complete(schemaDoc);
        });
        Document schemaDoc = schema.get(20, TimeUnit.SECONDS);
        assertEquals("db." + collection, schemaDoc.getName());
        return text(schemaDoc);
    }

    /**
     * Keeps the order of getFields(), so the expected strings below also pin down the order of
     * paths and of the types within each path.
     */
    private static String text(Document schemaDoc) {
        List<String> paths = new ArrayList<>();
        for (Field field : schemaDoc.getFields()) {
            paths.add(field.getName() + ": " + field.getValue());
        }
        return String.join("; ", paths);
    }

    /**
     * With 2 documents the scan reads ids 3 then 2. Int64 is met before Int32 for age, and Object
     * before String, Int32 for tags[]. Document 1 is not read, so "old" is absent.
     */
    @Test
    public void scansTheNewestDocumentsWithAndWithoutArrayElements() throws Exception {
        // The two newest documents, the latest first.
        assertEquals("_id: Int32; name: String; age: Int64, Int32; tags: Array; tags[]: Object, String, Int32; tags[].k: String; "
                + "address: String, Object; address.city: String; address.zip: Int32", scan("shapes", 2, false));
        // A sample of 10 covers all three documents, and "old: Boolean" comes last because
        // document 1 is read last. Ignoring array elements drops tags[] and tags[].k but keeps
        // tags itself.
        assertEquals("_id: Int32; name: String; age: Int64, Int32; tags: Array; address: String, Object; address.city: String; "
                + "address.zip: Int32; old: Boolean", scan("shapes", 10, true));
    }

    @Test
    public void scansASampleThatTakesSeveralReplies() throws Exception {
        // 40 MiB: more than the driver reads in one reply.
        DBCollection large = client.getDB("db").getCollection("large");
        // 1 << 20 = 1,048,576 characters per document, so 40 documents carry about 40 MiB of text.
        String text = Strings.repeat("x", 1 << 20);
        for (int i = 0; i < 40; i++) {
            large.insert(new BasicDBObject("_id", i).append("text", text));
        }
        // However many replies the read takes, all 40 documents share one shape, so exactly two
        // paths come back.
        assertEquals("_id: Int32; text: String", scan("large", 40, true));
    }

    /**
     * Walks the widget tree depth first and fires Selection on every Button whose label matches,
     * not just the first one.
     */
    private static void press(Control control, String text) {
        if (control instanceof Button && text.equals(((Button) control).getText())) {
            control.notifyListeners(SWT.Selection, new Event());
        } else if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                press(child, text);
            }
        }
    }

    @Test
    public void analyzesTheSchemaFromTheCollectionTabAndCancels() throws Exception {
        // 2000 documents for the tab scanned further down; the test expects that scan to end
        // through Cancel with the "stopped" status, not by running to completion.
        List<DBObject> many = new ArrayList<>();
        for (int i = 0; i < 2000; i++) {
            many.add(new BasicDBObject("i", i).append("text", "some text " + i));
        }
        client.getDB("db").getCollection("big").insert(many);
        ConnectionManager manager = new ConnectionManagerMongo();
        CollectionViewerApp app = new CollectionViewerApp(Display.getDefault(), manager,
                manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort())));
        app.getShell().open();
        UserActions user = new UserActions(app.getShell());
        try {
            CollectionDocsView collectionView = app.openTab("shapes", parent -> new CollectionDocsView(parent, app, connection, "db", "shapes"));
            // Waits until all three "shapes" documents are loaded before the Tools menu is used.
            waitFor(() -> collectionView.getContainer().size() == 3);
            UserActions.menu(collectionView, "Tools", "Analyze Schema…");
            user.answer("2|OK", "|No");
            SchemaScannerView view = UserActions.tab(app.getShell(), SchemaScannerView.class);
            waitFor(() -> view.getContainer().size() == 1);
            // 9 paths is the same set as the two-document scan with array elements above: _id,
            // name, age, tags, tags[], tags[].k, address, address.city and address.zip.
            assertEquals("9 field paths", view.getStatus(0));
            assertEquals("Object, String, Int32", view.getContainer().getDocument(0).getField("tags[]").getValue());

            // This tab is built directly with a sample of 2000 and array elements ignored,
            // skipping the menu and its dialogs.
            SchemaScannerView big = app.openTab("big", parent -> new SchemaScannerView(parent, app, connection, "db", "big", 2000, true));
            press(big, "Cancel");
            waitFor(() -> big.getContainer().size() == 1);
            assertEquals("Scan stopped: schema of the documents read until then", big.getStatus(0));
        } finally {
            user.stop();
            app.getShell().dispose();
        }
    }
}
