package t3.utils.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.ConnectionManagerMongo;

public class CollectionViewerAppTest {
    private static List<String> texts(TreeItem[] items) {
        List<String> texts = new ArrayList<>();
        for (TreeItem item : items) {
            texts.add(item.getText());
        }
        return texts;
    }

    private static TreeItem expand(Tree tree, TreeItem item) {
        Event event = new Event();
        event.item = item;
        tree.notifyListeners(SWT.Expand, event);
        return item;
    }

    @Test
    public void showsTheDatabasesCollectionsAndIndexesOfTheServer() throws Exception {
        StandInServer server = StandInServer.start(0, null);
        MongoClient client = new MongoClient(StandInServer.HOST, server.getPort());
        Display display = Display.getDefault();
        CollectionViewerApp app = null;
        try {
            client.getDB("shop").getCollection("orders").insert(new BasicDBObject("n", 1));
            ConnectionManager manager = new ConnectionManagerMongo();
            app = new CollectionViewerApp(display, manager,
                    manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort())));
            app.getShell().open();
            Tree tree = (Tree) ((org.eclipse.swt.custom.SashForm) app.getShell().getChildren()[1]).getChildren()[0];

            TreeItem shop = tree.getItem(texts(tree.getItems()).indexOf("shop"));
            TreeItem orders = expand(tree, shop).getItem(0);
            assertEquals(Arrays.asList("orders"), texts(shop.getItems()));
            assertEquals(Arrays.asList("_id_"), texts(expand(tree, orders).getItems()));

            client.getDB("other").getCollection("c").insert(new BasicDBObject("n", 1));
            app.refresh();
            assertTrue(texts(tree.getItems()).contains("other"));

            app.copyConnectionUri();
            Clipboard clipboard = new Clipboard(display);
            assertEquals("mongodb://127.0.0.1:" + server.getPort(), clipboard.getContents(TextTransfer.getInstance()));
            clipboard.dispose();
        } finally {
            if (app != null) {
                app.getShell().dispose();
            }
            client.close();
            server.shutdown();
        }
    }

    @Test(timeout = 60000)
    public void logsAFailedConnectionWithoutItsPassword() throws Exception {
        StandInServer server = StandInServer.start(0, null, StandInServer.Option.AUTH);
        Process program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), CollectionViewerApp.class.getName(),
                "mongodb://root:secret@127.0.0.1:" + server.getPort() + "/admin").redirectErrorStream(true).start();
        try (BufferedReader output = new BufferedReader(new InputStreamReader(program.getInputStream()))) {
            String line;
            do {
                line = output.readLine();
                assertNotNull("no log of the failed connection", line);
            } while (!line.contains("Failed to connect to mongodb"));
            assertTrue(line, line.contains("Failed to connect to mongodb://root@127.0.0.1:" + server.getPort() + "/admin:"));
        } finally {
            program.destroyForcibly();
            server.shutdown();
        }
    }
}
