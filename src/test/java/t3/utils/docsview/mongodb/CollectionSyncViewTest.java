package t3.utils.docsview.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static t3.utils.docsview.mongodb.UserActions.waitFor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.syncview.SyncLocation;

/**
 * Compares two collections from the collection tab's tools and copies between them as a user does.
 */
public class CollectionSyncViewTest {
    /**
     * These are shared by every test in the class; only the collections' contents are reset
     * between tests.
     */
    private static StandInServer server;
    private static MongoClient client;
    private static DB db;
    private static CollectionViewerApp app;
    private CollectionDocsView collectionView;
    private CollectionSyncView view;
    private CollectionSyncView.Side source;
    private CollectionSyncView.Side target;
    private UserActions user;

    @BeforeClass
    public static void openProgram() throws Exception {
        // The client and the program both connect on the port the server reports through getPort.
        server = StandInServer.start(0, null);
        client = new MongoClient(StandInServer.HOST, server.getPort());
        db = client.getDB("db");
        ConnectionManager manager = new ConnectionManagerMongo();
        app = new CollectionViewerApp(Display.getDefault(), manager, manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort())));
        app.getShell().open();
    }

    @AfterClass
    public static void closeProgram() {
        app.getShell().dispose();
        client.close();
        server.shutdown();
    }

    /**
     * Pairs the arguments as key then value after the _id, so doc(2, "name", "bob", "age", 40)
     * gives {_id: 2, name: bob, age: 40}; an odd count or a non-String key throws. The tests
     * compare these with stored documents by equality, so key order and values must match what the
     * server holds.
     */
    private static DBObject doc(int id, Object... keysAndValues) {
        BasicDBObject doc = new BasicDBObject("_id", id);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            doc.append((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return doc;
    }

    /** Opens db.a, and from its tools the comparison with db.b. */
    @Before
    public void openView() {
        // The database outlives each test, so both collections are dropped before they are filled
        // again.
        db.getCollection("a").drop();
        db.getCollection("b").drop();
        // The data is chosen for each mark: _id 1 differs in tags, _id 2 in age, 3 and 5 exist
        // only in a, and 4 and 6 only in b, which gives "0 same, 2 different, 2 only in source, 2
        // only in target".
        db.getCollection("a").insert(Arrays.asList(doc(1, "name", "ann", "tags", Arrays.asList("x", "y")), doc(2, "name", "bob", "age", 40),
                doc(3, "name", "cid"), doc(5, "name", "eve")));
        db.getCollection("b").insert(Arrays.asList(doc(1, "name", "ann", "tags", Arrays.asList("x", "z")), doc(2, "name", "bob", "age", 41),
                doc(4, "name", "dan"), doc(6, "name", "fay")));
        user = new UserActions(app.getShell());
        collectionView = app.openTab("a", parent -> new CollectionDocsView(parent, app, connection(), "db", "a"));
        // The menu is only picked once all four documents of a are loaded.
        waitFor(() -> collectionView.getContainer().size() == 4);
        UserActions.menu(collectionView, "Tools", "Compare/Sync with…");
        // The poller types db.b into the dialog's text box and presses OK.
        user.answer("db.b|OK");
        view = UserActions.tab(app.getShell(), CollectionSyncView.class);
        source = view.getSide(SyncLocation.SOURCE);
        target = view.getSide(SyncLocation.TARGET);
        // Every summary contains "same" (even "0 same, …"), so this waits until the comparison has
        // finished and the summary is shown.
        waitFor(() -> view.lblSummary.getText().contains("same"));
    }

    /**
     * Wraps the checked exception in an AssertionError so this can be called inside the tab
     * factory lambda.
     */
    private static t3.utils.connman.Connection connection() {
        try {
            ConnectionManager manager = new ConnectionManagerMongo();
            return manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort()));
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    @After
    public void closeView() {
        // Stops the poller from rescheduling itself before the tabs it may be reading are
        // disposed.
        user.stop();
        view.dispose();
        collectionView.dispose();
    }

    private static Document doc(CollectionSyncView.Side side, int id) {
        return side.documentsById().get(id);
    }

    /** The names of a side's documents, which carry their marks. */
    private static List<String> names(CollectionSyncView.Side side) {
        List<String> names = new ArrayList<>();
        for (Document document : side.getContainer().getDocuments()) {
            names.add(document.getName());
        }
        return names;
    }

    /**
     * Reads straight from the server, bypassing the view, to check what a copy actually wrote.
     */
    private static DBObject stored(String collection, int id) {
        return db.getCollection(collection).findOne(new BasicDBObject("_id", id));
    }

    /**
     * Matches the whole summary exactly, unlike the contains check used while opening the view.
     */
    private void waitForSummary(String summary) {
        waitFor(() -> view.lblSummary.getText().equals(summary));
    }

    @Test
    public void marksThePairsAndCopiesDocumentsBothWays() {
        assertEquals("0 same, 2 different, 2 only in source, 2 only in target", view.lblSummary.getText());
        assertEquals(Arrays.asList("{_id : 1}  [different]", "{_id : 2}  [different]", "{_id : 3}  [only in source]", "{_id : 5}  [only in source]"),
                names(source));
        assertEquals(Arrays.asList("{_id : 1}  [different]", "{_id : 2}  [different]", "{_id : 4}  [only in target]", "{_id : 6}  [only in target]"),
                names(target));

        // Copying 2 and 3 makes both the same in b (age 40 overwrites 41), leaving 1 different, 5
        // only in source, and 4 and 6 only in target.
        UserActions.select(source, doc(source, 2), doc(source, 3));
        UserActions.menu(source, "Copy Documents to Target");
        waitForSummary("2 same, 1 different, 1 only in source, 2 only in target");
        assertEquals(doc(2, "name", "bob", "age", 40), stored("b", 2));
        assertEquals(doc(3, "name", "cid"), stored("b", 3));
        assertEquals("{_id : 3}  [same]", doc(target, 3).getName());
        // No answer is queued, so the poller reads this report dialog into seen and closes it with
        // OK.
        waitFor(() -> user.seen.contains("Synchronized 2 documents from source to target."));

        // Back, removing what only the source has.
        view.btnRemoveDocs.setSelection(true);
        // Copying 4 back inserts it into a, and the remove option deletes 5, which only a had: 2,
        // 3 and 4 are now the same, 1 is different, and 6 is only in target.
        UserActions.select(target, doc(target, 4));
        UserActions.menu(target, "Copy Documents to Source");
        waitForSummary("3 same, 1 different, 0 only in source, 1 only in target");
        assertEquals(doc(4, "name", "dan"), stored("a", 4));
        assertNull(stored("a", 5));
    }

    @Test
    public void copiesOntoAChosenDocumentKeepingItsIdOrNot() {
        // With ids retained, 5's fields land in target document 6 under _id 6, so both documents
        // keep their marks and the summary does not change.
        view.btnRetainDocIds.setSelection(true);
        UserActions.select(source, doc(source, 5));
        UserActions.select(target, doc(target, 6));
        UserActions.menu(source, "Copy Documents to Target");
        waitFor(() -> "eve".equals(stored("b", 6).get("name")));
        waitFor(() -> "eve".equals(doc(target, 6).getField("name").getValue()));
        assertEquals("0 same, 2 different, 2 only in source, 2 only in target", view.lblSummary.getText());

        // Without retaining, target 4 is replaced by a copy of 3 under _id 3. That gives 1 same, 2
        // different, 5 only in source and 6 only in target.
        view.btnRetainDocIds.setSelection(false);
        UserActions.select(source, doc(source, 3));
        UserActions.select(target, doc(target, 4));
        UserActions.menu(source, "Copy Documents to Target");
        waitForSummary("1 same, 2 different, 1 only in source, 1 only in target");
        assertNull(stored("b", 4));
        assertEquals(doc(3, "name", "cid"), stored("b", 3));

        // The target already has the _id 2: the insert fails, and the chosen document stays.
        UserActions.select(source, doc(source, 2));
        UserActions.select(target, doc(target, 6));
        UserActions.menu(source, "Copy Documents to Target");
        // The error dialog is read by the poller; its text is found in seen.
        waitFor(() -> user.seen.stream().anyMatch(s -> s.contains("duplicate key")));
        // Document 6 still holds what the first copy wrote, and 2 keeps its age, so the failed
        // copy changed neither.
        assertEquals(doc(6, "name", "eve"), stored("b", 6));
        assertEquals(doc(2, "name", "bob", "age", 41), stored("b", 2));
    }

    @Test
    public void copiesWithoutAnUpdateOfTheViewReportNoFailure() {
        // Records the number of dialogs read so far, to prove afterwards that these calls open
        // none.
        int dialogs = user.seen.size();
        t3.utils.connman.Connection connection = connection();
        DocsViewControllerMongo controller = app.getDocsViewController();
        // Copies field age of source document 2 to target document 2 directly through the
        // controller, bypassing the menu.
        controller.syncFieldTo(doc(source, 2).getField("age"), SyncLocation.TARGET, 2, connection, "db", "a", connection, "db", "b", source, false);
        ArrayField tags = (ArrayField) doc(source, 1).getField("tags");
        // Copies element 1 of the tags array ("y") to target document 1 the same way.
        controller.syncArrayElementsTo(Arrays.asList(tags.getElement(1)), SyncLocation.TARGET, 1, connection, "db", "a", connection, "db", "b",
                source, false);
        // Waits on the stored data, since the test expects the view itself not to change.
        waitFor(() -> Integer.valueOf(40).equals(stored("b", 2).get("age")) && Arrays.asList("x", "y").equals(stored("b", 1).get("tags")));
        // Refreshing recomputes the comparison: 1 and 2 now match, so they count as same and
        // nothing is different.
        view.refresh();
        waitForSummary("2 same, 0 different, 2 only in source, 2 only in target");
        assertEquals(dialogs, user.seen.size());
    }

    @Test
    public void copiesAFieldAndArrayElementsToThePartnerAndDeletes() {
        // Copying the age field onto target document 2 makes the pair equal, so its mark turns to
        // same.
        UserActions.select(source, doc(source, 2).getField("age"));
        UserActions.menu(source, "Copy Field to Partner");
        waitFor(() -> "{_id : 2}  [same]".equals(doc(target, 2).getName()));
        assertEquals(40, stored("b", 2).get("age"));

        ArrayField tags = (ArrayField) doc(source, 1).getField("tags");
        // Element 1 is "y"; copying it replaces "z" in b's tags, giving [x, y].
        UserActions.select(source, tags.getElement(1));
        UserActions.menu(source, "Copy Array Elements to Partner");
        waitFor(() -> "{_id : 1}  [same]".equals(doc(source, 1).getName()));
        assertEquals(Arrays.asList("x", "y"), stored("b", 1).get("tags"));

        UserActions.select(target, doc(target, 2));
        UserActions.menu(target, "Delete Document");
        // The confirmation has no text box, so the answer leaves the text empty and presses Yes.
        user.answer("|Yes");
        // With target 2 gone, 2 is only in source, next to 3 and 5, and only 1 stays the same.
        waitForSummary("1 same, 0 different, 3 only in source, 2 only in target");
        assertNull(stored("b", 2));
        assertEquals("{_id : 2}  [only in source]", doc(source, 2).getName());
    }
}
