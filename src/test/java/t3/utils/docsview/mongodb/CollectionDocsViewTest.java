package t3.utils.docsview.mongodb;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.document.Document;
import t3.utils.properties.AppProperties;

public class CollectionDocsViewTest {
    private static StandInServer server;
    private static MongoClient client;
    private static Display display;
    private static CollectionViewerApp app;

    @BeforeClass
    public static void openProgram() throws Exception {
        server = StandInServer.start(0, null);
        client = new MongoClient(StandInServer.HOST, server.getPort());
        DBCollection orders = client.getDB("shop").getCollection("orders");
        List<DBObject> docs = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            docs.add(new BasicDBObject("_id", i).append("n", i % 2 == 0 ? (Object) i : "s" + i).append("item", "item" + i));
        }
        orders.insert(docs);
        List<DBObject> many = new ArrayList<>();
        for (int i = 0; i < 50000; i++) {
            many.add(new BasicDBObject("i", i).append("text", "some text to read " + i));
        }
        client.getDB("shop").getCollection("big").insert(many);
        display = Display.getDefault();
        ConnectionManager manager = new ConnectionManagerMongo();
        app = new CollectionViewerApp(display, manager, manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort())));
        app.getShell().open();
    }

    @AfterClass
    public static void closeProgram() {
        app.getShell().dispose();
        client.close();
        server.shutdown();
    }

    static void waitFor(BooleanSupplier condition) {
        UserActions.waitFor(condition);
    }

    /** Opens a collection from the program's tree, as a double click does. */
    private static CollectionDocsView open(String collection) {
        Tree tree = (Tree) ((org.eclipse.swt.custom.SashForm) app.getShell().getChildren()[1]).getChildren()[0];
        for (TreeItem db : tree.getItems()) {
            if (db.getText().equals("shop")) {
                Event expand = new Event();
                expand.item = db;
                tree.notifyListeners(SWT.Expand, expand);
                for (TreeItem coll : db.getItems()) {
                    if (coll.getText().equals(collection)) {
                        Event open = new Event();
                        open.item = coll;
                        tree.notifyListeners(SWT.DefaultSelection, open);
                        return UserActions.tab(app.getShell(), CollectionDocsView.class);
                    }
                }
            }
        }
        throw new AssertionError(collection + " not in the tree");
    }

    private static void run(CollectionDocsView view, Runnable action) {
        view.updateStatus("", 0);
        action.run();
        waitFor(() -> view.getStatus(0).endsWith("documents") || view.getStatus(0).endsWith("document") || view.getStatus(0).contains(":"));
    }

    private static org.eclipse.swt.widgets.Text limitBox(CollectionDocsView view) {
        org.eclipse.swt.widgets.Control[] bar = ((org.eclipse.swt.widgets.Composite) view.getChildren()[0]).getChildren();
        for (int i = 0; i < bar.length; i++) {
            if (bar[i] instanceof org.eclipse.swt.widgets.Label && "Limit".equals(((org.eclipse.swt.widgets.Label) bar[i]).getText())) {
                return (org.eclipse.swt.widgets.Text) bar[i + 1];
            }
        }
        throw new AssertionError("no limit box");
    }

    private static String firstName(CollectionDocsView view) {
        return view.getContainer().getDocument(0).getName();
    }

    @Test
    public void browsesACollectionWithQueryProjectionSortAndPaging() {
        CollectionDocsView view = open("orders");
        waitFor(() -> view.getStatus(0).equals("50 documents"));
        assertEquals("(1) {_id : 0}", firstName(view));

        run(view, () -> view.queryPage(50));
        assertEquals("(51) {_id : 50}", firstName(view));
        run(view, () -> view.queryPage(-1));
        assertEquals("70", view.txtSkip.getText());
        assertEquals("(71) {_id : 70}", firstName(view));

        view.txtQuery.setText("{_id: {$gte: 100}}");
        view.txtProjection.setText("{item: 1}");
        view.txtSort.setText("{_id: -1}");
        run(view, () -> view.queryPage(0));
        assertEquals("20 documents", view.getStatus(0));
        Document first = view.getContainer().getDocument(0);
        assertEquals(119, first.getIdField().getValue());
        assertEquals(null, first.getField("n"));

        view.txtProjection.setText("{item: }");
        run(view, () -> view.startQueryDocs());
        assertEquals("Projection: Key without a value detected (line 1, column 8)", view.getStatus(0));
    }

    @Test
    public void sortsTableRowsByTypeThenValue() {
        CollectionDocsView view = open("orders");
        waitFor(() -> view.getStatus(0).equals("50 documents"));
        view.setViewSelection(AppProperties.CollectionView.TABLE);
        Table table = view.getDocsView().getTableViewer().getTable();
        assertEquals("_id", table.getColumn(0).getText());
        assertEquals("n", table.getColumn(1).getText());
        view.getDocsView().sortTable(table.getColumn(1));
        // Numbers come before strings.
        assertEquals("0", table.getItem(0).getText(1));
        assertEquals("48", table.getItem(24).getText(1));
        assertEquals("s1", table.getItem(25).getText(1));
        view.getDocsView().sortTable(table.getColumn(1));
        assertEquals("s9", table.getItem(0).getText(1));
        assertEquals("48", table.getItem(25).getText(1));

        // A new query's documents come in its own order.
        view.txtSort.setText("{_id: -1}");
        run(view, () -> view.queryPage(0));
        assertEquals("119", table.getItem(0).getText(0));
        assertEquals("118", table.getItem(1).getText(0));
    }

    @Test
    public void cancelsARunningQuery() {
        CollectionDocsView view = open("big");
        waitFor(() -> view.getStatus(0).equals("50 documents"));
        limitBox(view).setText("0");
        view.startQueryDocs();
        waitFor(() -> app.getBackgroundOperationController().getStatus().startsWith("Running"));
        app.getBackgroundOperationController().cancel();
        assertEquals("Query cancelled", view.getStatus(0));
        assertEquals("Cancelled", app.getBackgroundOperationController().getStatus());
    }
}
