/*
 * Drives the workbench UI through a full SWT application: it opens the Workbench tab for a
 * database from the tree, types scripts into the view, presses Run, then reads the output text and
 * the documents view placed in the result area. Find results only show after display events are
 * processed, so waitFor pumps the event loop until the page status reaches the expected text.
 * Disposing the tab ends the view's session, which the last step checks through the view's own
 * executor.
 */
package t3.utils.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.docsview.mongodb.UserActions;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.docsview.mongodb.WorkbenchDocsView;
import t3.utils.workbench.commands.ExecuteCommandTextCommand;

public class WorkbenchViewTest {

    private static WorkbenchDocsView run(WorkbenchView view, String script) {
        view.txtScript.setText(script);
        // Run is pressed by firing its Selection listeners directly; a script with no document
        // result leaves the result area empty, giving null.
        view.btnRun.notifyListeners(SWT.Selection, new Event());
        return view.resultArea.getChildren().length == 0 ? null : (WorkbenchDocsView) view.resultArea.getChildren()[0];
    }

    private static void waitFor(Display display, WorkbenchDocsView docs, String status) {
        // The wait gives up after 20 seconds; readAndDispatch returns false when no event is
        // waiting, and sleep then blocks until one arrives.
        long end = System.currentTimeMillis() + 20000;
        while (!status.equals(docs.getStatus(0))) {
            assertTrue("timed out waiting for " + status, System.currentTimeMillis() < end);
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    @Test
    public void runsScriptsInTheWorkbenchTabOfADatabase() throws Exception {
        StandInServer server = StandInServer.start(0, null);
        MongoClient client = new MongoClient(StandInServer.HOST, server.getPort());
        Display display = Display.getDefault();
        CollectionViewerApp app = null;
        try {
            // a = 0 is seeded through a separate client before the app connects, so the collection
            // later holds a = 0 besides the three documents the script inserts.
            client.getDB("wb").getCollection("c").insert(new BasicDBObject("a", 0));
            ConnectionManager manager = new ConnectionManagerMongo();
            app = new CollectionViewerApp(display, manager, manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort())));
            app.getShell().open();
            WorkbenchView view = UserActions.openFromTree(app.getShell(), "wb", "Open Workbench", WorkbenchView.class);
            // The tab folder is the second child of the sash form that is the shell's second
            // child; its selected tab is the one just opened.
            CTabFolder tabs = (CTabFolder) ((SashForm) app.getShell().getChildren()[1]).getChildren()[1];
            assertEquals("Workbench: wb", tabs.getSelection().getText());

            assertEquals(null, run(view, "db.c.insert([{a: 1}, {a: 2}, {a: 3}]); print('inserted')"));
            assertEquals("inserted\n", view.txtOutput.getText());
            // Of a = 0 to 3 only 3 and 2 pass $gt 1, so sorted descending the first page starts
            // with 3.
            WorkbenchDocsView live = run(view, "db.c.find({a: {$gt: 1}}).sort({a: -1}).limit(2)");
            waitFor(display, live, "2 documents");
            assertEquals(3, live.getContainer().getDocument(0).getField("a").getValue());
            // Page 0's status is cleared before another page is asked for, so the following wait
            // depends on the status the new page sets.
            live.updateStatus("", 0);
            live.queryPage(1, 3);
            waitFor(display, live, "1 document");
            assertEquals(2, live.getContainer().getDocument(0).getField("a").getValue());

            // a = 0 and a = 1 pass $lt 2; this result's status is already set, with no wait, and
            // the output area is emptied.
            WorkbenchDocsView stat = run(view, "db.c.aggregate([{$match: {a: {$lt: 2}}}])");
            assertEquals("2 documents", stat.getStatus(0));
            assertEquals("", view.txtOutput.getText());
            // A plain value is written to the output as text and opens no documents view.
            assertEquals(null, run(view, "1 + 1"));
            assertEquals("2", view.txtOutput.getText());
            run(view, "db.c.find(");
            assertTrue(view.txtOutput.getText(), view.txtOutput.getText().startsWith("Could not execute command: "));

            // Closing the tab disposes the view, and its session must be gone: executing against
            // the same id now reports that no session was found.
            tabs.getSelection().dispose();
            assertTrue(view.isDisposed());
            List<String> errors = new ArrayList<>();
            view.executor.execute(new ExecuteCommandTextCommand(view.sessionId, "1", r -> null, e -> {
                errors.add(e);
                return null;
            }));
            assertEquals("Could not execute command text: no session with id '" + view.sessionId + "' found.", errors.get(0));
        } finally {
            // Shell disposal, client close and server shutdown run even when an assertion fails.
            if (app != null) {
                app.getShell().dispose();
            }
            client.close();
            server.shutdown();
        }
    }
}
