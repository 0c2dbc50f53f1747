/*
 * Drives the IntelliShell tab of CollectionViewerApp through its SWT widgets, against a database
 * on a StandInServer. Results show up only after later event dispatches, so both helpers pump the
 * display until a condition holds. The single test runs a whole script and checks the result tabs,
 * the output text and the status label. It then runs only the statement under the caret, checks
 * that an incomplete script is refused, and opens documents selected in raw output in a new tab.
 * Last, it waits for a notice after db is reassigned.
 */
package t3.utils.mongodb.intellishell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.mongodb.LiveCursorView;
import t3.utils.docsview.mongodb.WorkbenchDocsView;
import t3.utils.document.ArrayDocument;

public class IntelliShellViewTest {

    /**
     * Checks the condition before each dispatch, so a condition that already holds returns at
     * once. It fails after 60 seconds, and when no event is pending it sleeps 10 ms instead of
     * spinning.
     */
    private static void waitFor(Display display, String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
    }

    /** The result tabs, each as its title and the status of its documents view. */
    private static List<String> results(Display display, IntelliShellView view, int n) throws InterruptedException {
        // Waits until there are exactly n result tabs. Then, for each tab, it waits until the
        // status ends in document or documents, which covers both "1 document" and "3 documents".
        waitFor(display, n + " results", () -> view.results.getItemCount() == n);
        List<String> results = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Each result tab's control is cast to DocsViewContainer; a tab of any other kind
            // fails with ClassCastException.
            DocsViewContainer docs = (DocsViewContainer) view.results.getItem(i).getControl();
            waitFor(display, "the documents of result " + i, () -> docs.getStatus(0).endsWith("document") || docs.getStatus(0).endsWith("documents"));
            results.add(view.results.getItem(i).getText() + ": " + docs.getStatus(0));
        }
        return results;
    }

    @Test
    public void runsScriptsInTheIntelliShellTabOfADatabase() throws Exception {
        StandInServer server = StandInServer.start(0, null);
        MongoClient client = new MongoClient(StandInServer.HOST, server.getPort());
        Display display = Display.getDefault();
        CollectionViewerApp app = null;
        try {
            // Seeds shop.c with a: 0, which the script never sees because it switches to other.
            client.getDB("shop").getCollection("c").insert(new BasicDBObject("a", 0));
            ConnectionManager manager = new ConnectionManagerMongo();
            app = new CollectionViewerApp(display, manager, manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort())));
            app.getShell().open();
            IntelliShellView view = UserActions.openFromTree(app.getShell(), "shop", "Open IntelliShell", IntelliShellView.class);
            // The tab folder is found by position: the second child of the sash form that is the
            // shell's second child.
            CTabFolder tabs = (CTabFolder) ((SashForm) app.getShell().getChildren()[1]).getChildren()[1];
            assertEquals("IntelliShell: shop", tabs.getSelection().getText());

            // Switches to other and inserts three documents. It then yields five results: a find
            // whose sort and limit sit on the next line, two aggregates (the second with a cursor
            // option), a printjson document and a bare array literal. The final print marks the
            // end.
            String script = "use other\ndb.c.insert([{a: 1}, {a: 2}, {a: 3}])\ndb.c.find({a: {$gt: 1}})\n  .sort({a: -1}).limit(1)\n"
                    + "db.c.aggregate([{$match: {a: {$lt: 3}}}])\ndb.c.aggregate([{$sort: {a: 1}}], {cursor: {}})\n"
                    + "printjson({b: 1});\n[1, 2]\nprint('done')";
            view.editor.getDocument().set(script);
            view.btnRun.notifyListeners(SWT.Selection, new Event());
            // Traced over a = 1, 2, 3 in other.c: a > 1 sorted descending and limited to 1 gives
            // one document; a < 3 gives 2; the unfiltered sort gives 3. The insert adds no tab.
            assertEquals(List.of("Find: 1 document", "Aggregate: 2 documents", "Documents: 3 documents", "Document: 1 document",
                    "Array: 1 document"), results(display, view, 5));
            WorkbenchDocsView find = (WorkbenchDocsView) view.results.getItem(0).getControl();
            // The find tab holds a: 3, which shows that the sort and the limit on the following
            // line were applied.
            assertEquals(3, find.getContainer().getDocument(0).getField("a").getValue());
            // The aggregate with a cursor option is shown in a LiveCursorView.
            assertTrue(view.results.getItem(2).getControl() instanceof LiveCursorView);
            // The bare array becomes one ArrayDocument that holds both elements.
            ArrayDocument array = (ArrayDocument) ((WorkbenchDocsView) view.results.getItem(4).getControl()).getContainer().getDocument(0);
            assertEquals(2, array.getArray().getElements().size());
            // Waits for the final print so that the output checks below see the whole run.
            waitFor(display, "done", () -> view.txtOutput.getText().endsWith("done\n"));
            // The array insert is reported as a BulkWriteResult right after the message from use.
            assertTrue(view.txtOutput.getText(), view.txtOutput.getText().contains("switched to db other\nBulkWriteResult({"));
            // The status label follows the database chosen by use.
            assertTrue(view.lblStatus.getText(), view.lblStatus.getText().endsWith("db: other"));

            // The statement under the caret
            view.editor.getTextWidget().setSelection(script.indexOf("printjson") + 3);
            // With the caret three characters into printjson, only that statement runs, and the
            // earlier tabs give way to its single Document tab.
            view.btnRunStatement.notifyListeners(SWT.Selection, new Event());
            assertEquals(List.of("Document: 1 document"), results(display, view, 1));

            // An incomplete script is not sent to the shell, which would wait for its end for good.
            view.run("print('one')\ndb.c.count({a: 1}\nprint('two')");
            // The unclosed count( call stops the whole script: the output starts with the message,
            // so not even print('one') ran.
            assertTrue(view.txtOutput.getText(), view.txtOutput.getText().startsWith("The script is incomplete"));
            view.run("print('two')");
            // The output equals "two" and a newline exactly, so the earlier message was cleared
            // when this run started.
            waitFor(display, "two", () -> view.txtOutput.getText().equals("two\n"));

            // The documents selected in the raw output
            view.btnRawShell.setSelection(true);
            view.run("db.c.find({a: {$lt: 3}})");
            waitFor(display, "raw output", () -> view.txtOutput.getText().contains("\"a\" : 2"));
            // The selection ends where the a: 2 text begins, yet the new tab receives both
            // documents.
            view.txtOutput.setSelection(view.txtOutput.getText().indexOf("\"a\" : 1"), view.txtOutput.getText().indexOf("\"a\" : 2"));
            // The first item of the output's context menu opens the selection in a tab named
            // database.collection, here other.c.
            view.txtOutput.getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());
            assertEquals("other.c", tabs.getSelection().getText());
            WorkbenchDocsView selected = (WorkbenchDocsView) tabs.getSelection().getControl();
            waitFor(display, "the selected documents", () -> "2 documents".equals(selected.getStatus(0)));

            view.btnRawShell.setSelection(false);
            // In normal mode, reassigning db puts text into lblNotice.
            view.run("db = connect('127.0.0.1:" + server.getPort() + "/shop')");
            waitFor(display, "the notice", () -> !view.lblNotice.getText().isEmpty());
        } finally {
            // app is null if construction failed; disposing its shell closes the application
            // window.
            if (app != null) {
                app.getShell().dispose();
            }
            client.close();
            server.shutdown();
        }
    }
}
