/*
 * Runs the whole collection viewer app against a server and checks its GridFS view. The test
 * covers listing, sorting and paging, searching, uploading, downloading, editing, opening,
 * deleting and cancelling. The server, client and app are set up once and shared. Each test uses
 * its own database, fills it through the driver, and opens the bucket's view from that database's
 * context menu in the app's tree. View operations end by setting the status label to "Done", and
 * run() and waitFor() wait for that while dispatching events. Message dialogs never block:
 * answerDialogs polls every 20 ms, records each visible one's text, and presses the queued answer
 * or OK.
 */
package t3.utils.gridfsview.mongodb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import stubs.server.StandInServer;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.gridfs.GridFsFile;

public class GridFsViewTest {
    private static StandInServer server;
    private static MongoClient client;
    private static Display display;
    private static CollectionViewerApp app;
    /**
     * While true, answerDialogs keeps rescheduling itself. closeProgram clears it to stop the
     * polling.
     */
    private static boolean answering;
    /** Button labels to press in the next message dialogs; "OK" when empty */
    private static final Deque<String> answers = new ArrayDeque<>();
    /** The texts of the answered message dialogs */
    private static final List<String> messages = new ArrayList<>();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void openProgram() throws Exception {
        // The server is started with port 0, and the client and app then connect on the port it
        // reports.
        server = StandInServer.start(0, null);
        client = new MongoClient(StandInServer.HOST, server.getPort());
        // These two databases only ever get files through the view. A document is inserted so that
        // they exist and are listed in the tree.
        for (String database : new String[] { "uploads", "cancels" }) {
            client.getDB(database).getCollection("c").insert(new BasicDBObject("n", 1));
        }
        display = Display.getDefault();
        ConnectionManager manager = new ConnectionManagerMongo();
        app = new CollectionViewerApp(display, manager, manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort())));
        app.getShell().open();
        answering = true;
        // Starts the polling that answers message dialogs for the whole test class.
        answerDialogs();
    }

    @AfterClass
    public static void closeProgram() {
        answering = false;
        app.getShell().dispose();
        client.close();
        server.shutdown();
    }

    @Before
    public void clearDialogs() {
        // Each test starts with no queued answers and no recorded messages.
        answers.clear();
        messages.clear();
    }

    /** Records and answers the open message dialogs, so that no test blocks on one. */
    private static void answerDialogs() {
        if (!answering) {
            return;
        }
        // The next run is scheduled before the scan. That way, the early return after a button
        // press doesn't end the polling.
        display.timerExec(20, GridFsViewTest::answerDialogs);
        for (Shell shell : display.getShells()) {
            if (shell.getData() instanceof MessageDialog && shell.isVisible()) {
                StringBuilder message = new StringBuilder();
                for (Control label : controls(shell, Label.class)) {
                    message.append(((Label) label).getText());
                }
                messages.add(message.toString());
                // An answer is used up even when no button carries its label. The dialog is then
                // recorded again on the next tick.
                String answer = answers.isEmpty() ? "OK" : answers.poll();
                for (Control button : controls(shell, Button.class)) {
                    if (((Button) button).getText().equals(answer)) {
                        button.notifyListeners(SWT.Selection, new Event());
                        // Only one dialog is answered per tick.
                        return;
                    }
                }
            }
        }
    }

    private static List<Control> controls(Composite parent, Class<?> type) {
        List<Control> found = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(child);
            }
            if (child instanceof Composite) {
                found.addAll(controls((Composite) child, type));
            }
        }
        return found;
    }

    static void waitFor(BooleanSupplier condition) {
        // Fails after 20 seconds. When no event is waiting, sleep blocks until the next one, such
        // as the 20 ms answer timer.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /** Runs a view action and waits until its operation is done. */
    private static void run(GridFsView view, Runnable action) {
        // Clearing the status stops the wait from ending on the "Done" left by an earlier
        // operation.
        view.lblStatus.setText("");
        action.run();
        waitFor(() -> view.lblStatus.getText().equals("Done"));
    }

    /** Chooses an item of the tree's context menu. */
    private static boolean choose(Tree tree, String text) {
        Menu menu = tree.getMenu();
        // Sending Show first lets a menu that fills its items when shown offer them.
        menu.notifyListeners(SWT.Show, new Event());
        for (MenuItem menuItem : menu.getItems()) {
            if (menuItem.getText().equals(text)) {
                menuItem.notifyListeners(SWT.Selection, new Event());
                return true;
            }
        }
        return false;
    }

    /** Opens the GridFS view of a bucket from the database's menu in the program's tree. */
    private static GridFsView open(String database, String bucket) {
        // The shell's second child is the sash. Its first child is the database tree and its
        // second the tab folder of views.
        SashForm sash = (SashForm) app.getShell().getChildren()[1];
        Tree tree = (Tree) sash.getChildren()[0];
        // Refreshing lists databases that the test created after the app started.
        choose(tree, "Refresh");
        for (TreeItem item : tree.getItems()) {
            if (item.getText().equals(database)) {
                tree.setSelection(item);
                assertTrue("no GridFS " + bucket + " in the menu of " + database, choose(tree, "GridFS " + bucket));
                // The view is taken from the tab folder's selected tab once the menu item is
                // chosen.
                GridFsView view = (GridFsView) ((CTabFolder) sash.getChildren()[1]).getSelection().getControl();
                waitFor(() -> view.lblStatus.getText().equals("Done"));
                return view;
            }
        }
        throw new AssertionError(database + " not in the tree");
    }

    private static GridFS gridFs(String database, String bucket) {
        return new GridFS(client.getDB(database), bucket);
    }

    private static byte[] bytes(String database, String bucket, String name) throws Exception {
        return gridFs(database, bucket).findOne(name).getInputStream().readAllBytes();
    }

    private static List<String> names(GridFsView view) {
        List<String> names = new ArrayList<>();
        for (TableItem item : view.table.getItems()) {
            names.add(item.getText(0));
        }
        return names;
    }

    private static void select(GridFsView view, String... names) {
        view.table.deselectAll();
        for (String name : names) {
            // A name that isn't in the table gives index -1.
            view.table.select(names(view).indexOf(name));
        }
    }

    private File localFile(String name, String content) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void listsSortsAndPagesTheFilesOfABucket() throws Exception {
        GridFS gridFs = gridFs("media", "photos");
        // File i has i * 10 bytes, so f00 to f11 range from 0 to 110 bytes.
        for (int i = 0; i < 12; i++) {
            GridFSInputFile file = gridFs.createFile(new byte[i * 10]);
            file.setFilename(String.format("f%02d.bin", i));
            file.save();
        }
        GridFsView view = open("media", "photos");
        assertEquals(12, view.table.getItemCount());
        assertEquals("Files 1-12 of 12", view.lblFiles.getText());

        view.txtLimit.setText("5");
        // The fourth sort field in the second order lists the files in reverse of how they were
        // created.
        view.cmbSortField.select(3);
        view.cmbSortOrder.select(1);
        run(view, () -> view.retrieveFiles(0));
        assertEquals(Arrays.asList("f11.bin", "f10.bin", "f09.bin", "f08.bin", "f07.bin"), names(view));
        assertEquals("Files 1-5 of 12", view.lblFiles.getText());
        // -1 asks for the last page: with 5 per page over 12 files, that is files 8 to 12.
        run(view, () -> view.retrieveFiles(-1));
        assertEquals(Arrays.asList("f04.bin", "f03.bin", "f02.bin", "f01.bin", "f00.bin"), names(view));
        assertEquals("Files 8-12 of 12", view.lblFiles.getText());
        // The first row here is f04, created with 4 * 10 = 40 bytes, and column 1 shows that size.
        assertEquals("40", view.table.getItem(0).getText(1));
    }

    @Test
    public void searchesByNameIdDateSizeTypeAndMD5AndRefusesBadInput() throws Exception {
        GridFS gridFs = gridFs("search", "fs");
        for (String name : new String[] { "report.pdf", "photo.png", "notes.txt" }) {
            GridFSInputFile file = gridFs.createFile(name.getBytes(StandardCharsets.UTF_8));
            file.setFilename(name);
            file.setContentType(name.endsWith(".png") ? "image/png" : "application/octet-stream");
            file.save();
        }
        GridFSDBFile notes = gridFs.findOne("notes.txt");
        GridFsView view = open("search", "fs");
        // Each row gives the search field, the text, and then the expected names in table order.
        // An early enough upload date matches all three files.
        String[][] searches = {
                { "Name", "PHOTO", "photo.png" },
                { "Id", notes.getId().toString(), "notes.txt" },
                { "Upload date (after)", "2000-01-01", "report.pdf", "photo.png", "notes.txt" },
                { "Size (larger than)", "10", "report.pdf" },
                { "Content type", "image", "photo.png" },
                { "MD5", notes.getMD5(), "notes.txt" } };
        for (String[] search : searches) {
            view.cmbSearchBy.setText(search[0]);
            view.txtSearch.setText(search[1]);
            run(view, () -> view.retrieveFiles(0));
            // The field name is the assertion message, so a failure shows which search broke.
            assertEquals(search[0], Arrays.asList(search).subList(2, search.length), names(view));
        }

        view.cmbSearchBy.setText("Id");
        view.txtSearch.setText("not-an-id");
        // Bad input makes retrieveFiles return false instead of starting a search.
        assertFalse(view.retrieveFiles(0));
        assertEquals("Not a valid id: not-an-id", view.lblStatus.getText());
        view.cmbSearchBy.setText("Upload date (after)");
        view.txtSearch.setText("yesterday");
        assertFalse(view.retrieveFiles(0));
    }

    @Test
    public void uploadsWithAndWithoutPathReplacingExistingFilesOrNot() throws Exception {
        GridFsView view = open("uploads", "fs");
        File a = localFile("a.txt", "first");
        run(view, () -> view.addFiles(Arrays.asList(a)));
        // Rewrites the same path, so `a` now holds new content.
        localFile("a.txt", "second");
        run(view, () -> view.addFiles(Arrays.asList(a)));
        // Without replacing, both uploads are kept under the same name.
        assertEquals(Arrays.asList("a.txt", "a.txt"), names(view));
        assertEquals(2, gridFs("uploads", "fs").find("a.txt").size());

        view.chkReplaceExisting.setSelection(true);
        localFile("a.txt", "third");
        run(view, () -> view.addFiles(Arrays.asList(a)));
        assertEquals(Arrays.asList("a.txt"), names(view));
        assertEquals("Files 1-1 of 1", view.lblFiles.getText());
        assertArrayEquals("third".getBytes(StandardCharsets.UTF_8), bytes("uploads", "fs", "a.txt"));
        // Column 3 shows the content type derived for a .txt file.
        assertEquals("text/plain", view.table.getItem(0).getText(3));

        view.chkIncludePath.setSelection(true);
        run(view, () -> view.addFiles(Arrays.asList(a)));
        // With the path included, the stored name is the absolute path, and the new row is the one
        // selected.
        assertEquals(a.getAbsolutePath(), view.table.getSelection()[0].getText(0));
        assertArrayEquals("third".getBytes(StandardCharsets.UTF_8), bytes("uploads", "fs", a.getAbsolutePath()));
    }

    @Test
    public void downloadsSelectedFilesAskingBeforeOverwriting() throws Exception {
        GridFS gridFs = gridFs("downloads", "fs");
        for (String name : new String[] { "x.bin", "dir/y.bin" }) {
            GridFSInputFile file = gridFs.createFile(("content of " + name).getBytes(StandardCharsets.UTF_8));
            file.setFilename(name);
            file.save();
        }
        GridFsView view = open("downloads", "fs");
        select(view, "x.bin", "dir/y.bin");
        String dir = tmp.getRoot().getPath() + File.separator;
        // dir ends in a separator, and the message repeats it verbatim. "dir/y.bin" is written as
        // y.bin directly in dir.
        run(view, () -> view.writeOutFiles(dir));
        assertEquals(Arrays.asList("2 file(s) written to " + dir), messages);
        assertArrayEquals(bytes("downloads", "fs", "dir/y.bin"), Files.readAllBytes(new File(dir, "y.bin").toPath()));

        File x = localFile("x.bin", "changed");
        messages.clear();
        // Answers match the button labels, mnemonic ampersand included.
        answers.add("&Cancel");
        // The checks right after this call rely on the overwrite question being asked and answered
        // by the timer within writeOutFiles.
        view.writeOutFiles(dir);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).endsWith("x.bin already exists. Overwrite?"));
        assertArrayEquals("changed".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(x.toPath()));

        answers.add("Overwrite &all");
        run(view, () -> view.writeOutFiles(dir));
        assertArrayEquals(bytes("downloads", "fs", "x.bin"), Files.readAllBytes(x.toPath()));
    }

    @Test
    public void renamesEditsMetadataChangesTheTypeOpensAndDeletesAFile() throws Exception {
        GridFS gridFs = gridFs("edits", "fs");
        GridFSInputFile input = gridFs.createFile("some text".getBytes(StandardCharsets.UTF_8));
        input.setFilename("old.txt");
        input.save();
        GridFsView view = open("edits", "fs");
        select(view, "old.txt");
        // Kept to look the file up by its id once it has been renamed.
        GridFsFile file = view.selectedFiles().get(0);

        run(view, () -> view.renameFile("new.txt"));
        assertEquals("new.txt", view.table.getItem(0).getText(0));
        assertEquals("new.txt", gridFs.findOne(new BasicDBObject("_id", file.getId())).getFilename());

        // Unquoted keys and single quotes are accepted. Column 5 shows the metadata as JSON.
        run(view, () -> assertTrue(view.updateMetaData("{ author: 'me', tags: [1, 2] }")));
        assertEquals(Arrays.asList(1, 2), gridFs.findOne("new.txt").getMetaData().get("tags"));
        assertTrue(view.table.getItem(0).getText(5).contains("\"author\" : \"me\""));
        // Incomplete JSON makes updateMetaData return false.
        assertFalse(view.updateMetaData("{ author: "));

        run(view, () -> view.changeContentType("text/markdown"));
        assertEquals("text/markdown", gridFs.findOne("new.txt").getContentType());
        assertEquals("text/markdown", view.table.getItem(0).getText(3));

        // No program is registered for .txt here: the file is written to a temporary file
        // and Program.launch finds nothing to start.
        List<File> before = Arrays.asList(new File(System.getProperty("java.io.tmpdir")).listFiles());
        run(view, () -> view.openFile());
        // A new temporary file is told apart from the existing ones by comparing with the earlier
        // listing. Its name contains the stored name's stem and keeps the .txt extension.
        File[] written = new File(System.getProperty("java.io.tmpdir")).listFiles(
                f -> f.getName().contains("_new") && f.getName().endsWith(".txt") && !before.contains(f));
        assertEquals(Arrays.asList(), messages);
        assertEquals(1, written.length);
        assertArrayEquals("some text".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(written[0].toPath()));
        written[0].delete();

        run(view, () -> view.removeFiles());
        assertEquals(0, view.table.getItemCount());
        assertNull(gridFs.findOne("new.txt"));
        // Removing the file also deletes its chunks.
        assertEquals(0, client.getDB("edits").getCollection("fs.chunks").count());
    }

    @Test
    public void opensAFileStoredWithItsPath() throws Exception {
        GridFSInputFile input = gridFs("opens", "fs").createFile("in a folder".getBytes(StandardCharsets.UTF_8));
        // The stored name is a full path with a dot in a folder name.
        input.setFilename("/home/user/my.docs/readme");
        input.save();
        GridFsView view = open("opens", "fs");
        select(view, "/home/user/my.docs/readme");
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        List<File> before = Arrays.asList(tmpDir.listFiles());
        run(view, () -> view.openFile());
        assertEquals(Arrays.asList(), messages);
        // The temporary file's name is built from the last path part, readme.
        File[] written = tmpDir.listFiles(f -> f.getName().startsWith("mongochef_readme") && !before.contains(f));
        assertEquals(1, written.length);
        written[0].delete();
    }

    @Test
    public void cancelsARunningUpload() throws Exception {
        GridFsView view = open("cancels", "fs");
        List<File> many = new ArrayList<>();
        // 300 files keep the upload running long enough to cancel it part-way.
        for (int i = 0; i < 300; i++) {
            many.add(localFile("c" + i + ".txt", "file " + i));
        }
        run(view, () -> {
            view.addFiles(many);
            // Waiting for progress makes sure that the cancel hits an upload that is already
            // running.
            waitFor(() -> view.progressBar.getSelection() > 0);
            view.btnCancel.notifyListeners(SWT.Selection, new Event());
        });
        assertEquals(1, messages.size());
        // Either message can appear, depending on where in the upload the cancel lands.
        assertTrue(messages.get(0), messages.get(0).equals("Operation was canceled.") || messages.get(0).startsWith("Operation interrupted"));
        long uploaded = client.getDB("cancels").getCollection("fs.files").count();
        assertTrue(uploaded < 300);
        // The table lists exactly the files that made it into the bucket before the cancel.
        assertEquals(uploaded, view.table.getItemCount());
    }
}
