/*
 * Tests LiveCursorView, which shows a find() cursor over db.numbers in pages. Unlike the tab
 * tests, each test gets its own server, client and program, created before it and shut down after
 * it. A test builds the view on the program's shell and waits on status text at index 0 by pumping
 * the display. It asks for further pages with queryNext and checks which _id values each page
 * shows.
 */
package t3.utils.docsview.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.utils.QueryResult;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.document.Document;
import t3.utils.properties.AppProperties;

public class LiveCursorViewTest {
    private StandInServer server;
    private MongoClient client;
    private Display display;
    private CollectionViewerApp app;
    private DBCollection numbers;

    @Before
    public void openProgram() throws Exception {
        server = StandInServer.start(0, null);
        client = new MongoClient(StandInServer.HOST, server.getPort());
        display = Display.getDefault();
        numbers = client.getDB("db").getCollection("numbers");
        ConnectionManager manager = new ConnectionManagerMongo();
        app = new CollectionViewerApp(display, manager, manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort())));
    }

    @After
    public void closeProgram() {
        app.getShell().dispose();
        client.close();
        server.shutdown();
    }

    /**
     * Inserts count documents with _id 0 to count-1, each with fields f0 to f(fields-1) whose
     * values are their own indexes. For example, (2, 2) gives {_id: 0, f0: 0, f1: 1} and {_id: 1,
     * f0: 0, f1: 1}.
     */
    private void insertNumbers(int count, int fields) {
        List<DBObject> docs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            BasicDBObject doc = new BasicDBObject("_id", i);
            for (int f = 0; f < fields; f++) {
                doc.append("f" + f, f);
            }
            docs.add(doc);
        }
        numbers.insert(docs);
    }

    @Test
    public void showsTheFirstFiftyDocumentsAndPagesForward() throws Exception {
        insertNumbers(70, 0);
        LiveCursorView view = new LiveCursorView(app.getShell(), numbers.find(), app, AppProperties.CollectionView.TREE);
        // Of 70 documents, the first page shows 50, starting at _id 0.
        waitFor(display, view, "50 documents");
        assertEquals(0, view.getContainer().getDocument(0).getIdField().getValue());

        // Clears status 0, so the wait below can only end on text set after queryNext.
        view.updateStatus("", 0);
        // The cursor has 20 documents left after the first 50, so this page holds 20, starting at
        // _id 50.
        view.queryNext(0, 50);
        waitFor(display, view, "20 documents");
        assertEquals(50, view.getContainer().getDocument(0).getIdField().getValue());
    }

    @Test
    public void clicksWhileAPageIsReadShowTheFollowingPages() throws Exception {
        // Many fields make each page take a while to read.
        insertNumbers(3050, 50);
        List<List<Object>> pages = new ArrayList<>();
        // Records the _id values of every page before showing it, so the order in which pages
        // arrive can be checked.
        LiveCursorView view = new LiveCursorView(app.getShell(), numbers.find(), app, AppProperties.CollectionView.TREE) {
            @Override
            public void showResult(QueryResult result, boolean displayDocsCount) {
                List<Object> ids = new ArrayList<>();
                for (Document document : result.getDocsContainer().getDocuments()) {
                    ids.add(document.getIdField().getValue());
                }
                pages.add(ids);
                super.showResult(result, displayDocsCount);
            }
        };
        waitFor(display, view, "50 documents");
        for (int page = 1; page <= 3; page++) {
            // The three requests are made back to back, without waiting for a page to be read.
            view.queryNext(0, 1000);
        }
        // Four pages are expected: the first 50, then one for each request.
        UserActions.waitFor(() -> pages.size() == 4);
        for (int page = 1; page <= 3; page++) {
            List<Object> expected = new ArrayList<>();
            // Page p should hold _id 50+(p-1)*1000 up to 50+p*1000-1; page 1 holds 50 to 1049 and
            // page 3 holds 2050 to 3049, which uses up all 3050 documents.
            for (int i = 50 + (page - 1) * 1000; i < 50 + page * 1000; i++) {
                expected.add(i);
            }
            assertEquals(expected, pages.get(page));
        }
    }

    /**
     * Pumps UI events until the status reads the given text. When no event is pending, it sleeps
     * until one arrives, and it fails after 20 seconds.
     */
    private static void waitFor(Display display, LiveCursorView view, String status) {
        long end = System.currentTimeMillis() + 20000;
        while (!status.equals(view.getStatus(0))) {
            assertTrue("timed out waiting for " + status, System.currentTimeMillis() < end);
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
