/*
 * Drives the Users and Roles tab of the collection viewer through its SWT widgets against a
 * StandInServer, once in its default mode and once as 2.4. openTab starts a server with a "shop"
 * database, opens the app, and selects the tab from the database tree's context menu. It then
 * waits for the roles table to fill. The helpers pump the Display while waiting and press dialog
 * buttons from a timer, and each test adds a user through the form and drops it again.
 */
package t3.utils.userrolemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.After;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.ConnectionManagerMongo;

public class UsersAndRolesViewTest {
    private final Display display = Display.getDefault();
    private StandInServer server;
    private MongoClient client;
    private CollectionViewerApp app;

    /**
     * Dispatches events until the condition holds, failing once 20 seconds pass.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    private static void click(Widget widget) {
        widget.notifyListeners(SWT.Selection, new Event());
    }

    /** Presses a button of the open dialog with the title, once it is shown. */
    private void pressInDialog(String title, String label) {
        // If no shell has the title yet, this retries every 100 ms through timerExec. The timer
        // only fires while something pumps events, such as waitFor or a modal dialog's own loop.
        for (Shell shell : display.getShells()) {
            if (shell.getText().equals(title)) {
                click(findButton(shell, label));
                return;
            }
        }
        display.timerExec(100, () -> pressInDialog(title, label));
    }

    /**
     * Depth-first search that returns the first matching button, or null if none matches.
     */
    private static Button findButton(Composite parent, String label) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Button && ((Button) child).getText().equals(label)) {
                return (Button) child;
            }
            Button found = child instanceof Composite ? findButton((Composite) child, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Starts a stand-in holding "shop", opens the program on it and the tab from the database's menu. */
    private UsersAndRolesView openTab(StandInServer.Option... options) throws Exception {
        server = StandInServer.start(0, null, options);
        client = new MongoClient(StandInServer.HOST, server.getPort());
        // Inserting a document creates "shop", so the database appears in the viewer's tree.
        client.getDB("shop").getCollection("orders").insert(new BasicDBObject("_id", 1));
        ConnectionManager manager = new ConnectionManagerMongo();
        app = new CollectionViewerApp(display, manager, manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort())));
        // Picks the widgets by their position among the shell's and sash's children: the sash is
        // the shell's second child, with the tree first and the tab folder second inside it.
        SashForm sash = (SashForm) app.getShell().getChildren()[1];
        Tree tree = (Tree) sash.getChildren()[0];
        for (TreeItem item : tree.getItems()) {
            if (item.getText().equals("shop")) {
                tree.setSelection(item);
            }
        }
        // The menu gets a Show event before its items are read, as a real popup would.
        tree.getMenu().notifyListeners(SWT.Show, new Event());
        for (MenuItem item : tree.getMenu().getItems()) {
            if (item.getText().equals("Users and Roles")) {
                click(item);
            }
        }
        // The tab opened from the menu is the selected tab of the folder.
        UsersAndRolesView view = (UsersAndRolesView) ((CTabFolder) sash.getChildren()[1]).getSelection().getControl();
        waitFor(() -> view.rolesTable.getItemCount() > 0);
        assertEquals("read", view.rolesTable.getItem(0).getText(0));
        // The first listed role is "read", marked as built-in, which shows the roles loaded.
        assertEquals("built-in", view.rolesTable.getItem(0).getText(1));
        return view;
    }

    @After
    public void closeProgram() {
        app.getShell().dispose();
        client.close();
        server.shutdown();
    }

    /** Adds a user with roles in the tab and sees it listed. */
    private void addUser(UsersAndRolesView view, String customData) {
        view.txtUserName.setText("ann");
        view.txtPassword.setText("pw");
        view.txtUserRoles.setText("read, dbAdmin");
        view.txtCustomData.setText(customData);
        click(view.btnAddUser);
        // Roles typed as "read, dbAdmin" are listed again in the same form.
        waitFor(() -> view.usersTable.getItemCount() == 1);
        assertEquals("ann", view.usersTable.getItem(0).getText(0));
        assertEquals("read, dbAdmin", view.usersTable.getItem(0).getText(1));
    }

    /** Drops the listed user, confirming in the dialog, and sees the list empty. */
    private void dropUser(UsersAndRolesView view) {
        view.usersTable.setSelection(0);
        // The press is queued before the click because Drop Users opens a confirmation dialog that
        // blocks until it is answered.
        pressInDialog("Drop Users", "OK");
        click(view.btnDropUsers);
        waitFor(() -> view.usersTable.getItemCount() == 0);
    }

    @Test
    public void managesUsersWithTheCommandsOfMongoDB26() throws Exception {
        UsersAndRolesView view = openTab();
        assertTrue(view.txtRoleName.isEnabled());
        addUser(view, "{team: 'red'}");
        Event select = new Event();
        select.item = view.usersTable.getItem(0);
        // The event's item is set to row 0 so the selection listener receives the row, as it would
        // from a real click.
        view.usersTable.notifyListeners(SWT.Selection, select);
        // Custom data typed with single quotes is shown back as JSON with double quotes.
        assertTrue(view.txtCustomData.getText(), view.txtCustomData.getText().contains("\"red\""));
        dropUser(view);
    }

    @Test
    public void managesUsersInSystemUsersOnMongoDB24() throws Exception {
        UsersAndRolesView view = openTab(StandInServer.Option.VERSION_24);
        // The 2.4 controller has no user-defined roles to edit.
        assertFalse(view.txtRoleName.isEnabled());
        // It sets the password given, even an empty one.
        assertEquals("required", view.txtPassword.getMessage());
        addUser(view, "{}");
        dropUser(view);
    }
}
