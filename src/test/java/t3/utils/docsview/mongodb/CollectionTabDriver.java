package t3.utils.docsview.mongodb;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.document.Field;

/**
 * Runs the program against the stand-in server and drives a collection tab's popup menu and the
 * dialogs it opens, as a user does.
 */
public abstract class CollectionTabDriver {
    protected static StandInServer server;
    protected static MongoClient client;
    protected static Display display;
    protected static CollectionViewerApp app;
    /**
     * This must be set by the subclass before select or menu is called.
     */
    protected CollectionDocsView view;
    protected UserActions user;
    /** The texts of the dialogs answered, in order. */
    protected List<String> seen;

    @BeforeClass
    public static void openProgram() throws Exception {
        server = StandInServer.start(0, null);
        client = new MongoClient(StandInServer.HOST, server.getPort());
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

    /**
     * Gives a second connection to the same server, with the checked exception turned into an
     * assertion failure.
     */
    protected static t3.utils.connman.Connection connection() {
        try {
            ConnectionManager manager = new ConnectionManagerMongo();
            return manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort()));
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        UserActions.waitFor(condition);
    }

    /** Starts answering the dialogs of the program's window until the test ends. */
    protected void answerDialogs() {
        user = new UserActions(app.getShell());
        // This is the same list as user.seen, so it fills as the poller reads dialogs.
        seen = user.seen;
    }

    @After
    public void stopAnswering() {
        user.stop();
    }

    protected void answer(Object... texts) {
        user.answer(texts);
    }

    protected static Consumer<List<Control>> options(String... settings) {
        return UserActions.options(settings);
    }

    protected void select(Field... fields) {
        UserActions.select(view, fields);
    }

    protected void menu(String... path) {
        UserActions.menu(view, path);
    }
}
