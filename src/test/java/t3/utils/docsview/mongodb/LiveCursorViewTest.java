package t3.utils.docsview.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.properties.AppProperties;

public class LiveCursorViewTest {
    @Test
    public void showsTheFirstFiftyDocumentsAndPagesForward() throws Exception {
        StandInServer server = StandInServer.start(0, null);
        MongoClient client = new MongoClient(StandInServer.HOST, server.getPort());
        Display display = Display.getDefault();
        CollectionViewerApp app = null;
        try {
            DBCollection numbers = client.getDB("db").getCollection("numbers");
            List<DBObject> docs = new ArrayList<>();
            for (int i = 0; i < 70; i++) {
                docs.add(new BasicDBObject("_id", i));
            }
            numbers.insert(docs);
            ConnectionManager manager = new ConnectionManagerMongo();
            app = new CollectionViewerApp(display, manager, manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort())));
            LiveCursorView view = new LiveCursorView(app.getShell(), numbers.find(), app, AppProperties.CollectionView.TREE);
            waitFor(display, view, "50 documents");
            assertEquals(0, view.getContainer().getDocument(0).getIdField().getValue());

            view.updateStatus("", 0);
            view.queryNext(0, 50);
            waitFor(display, view, "20 documents");
            assertEquals(50, view.getContainer().getDocument(0).getIdField().getValue());
        } finally {
            if (app != null) {
                app.getShell().dispose();
            }
            client.close();
            server.shutdown();
        }
    }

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
