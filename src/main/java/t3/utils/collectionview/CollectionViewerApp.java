package t3.utils.collectionview;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.utils.DBValueConverter;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionManagerException;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.docsview.BackgroundOperationController;
import t3.utils.docsview.DocsTableViewComparator;
import t3.utils.docsview.DocsTableViewComparatorMongo;
import t3.utils.docsview.mongodb.CollectionDocsView;
import t3.utils.docsview.mongodb.DocsViewControllerMongo;
import t3.utils.docsview.mongodb.editors.CellEditorProviderMongo;
import t3.utils.gridfsview.mongodb.GridFsView;
import t3.utils.gridfsview.mongodb.GridFsViewController;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.intellishell.IntelliShellView;
import t3.utils.properties.AppProperties;
import t3.utils.userrolemanagement.UserManagementController;
import t3.utils.userrolemanagement.UserManagementControllerMongoDB_2_4;
import t3.utils.userrolemanagement.UserManagementControllerMongoDB_2_6;
import t3.utils.userrolemanagement.UsersAndRolesView;
import t3.utils.workbench.WorkbenchView;

/**
 * The program's main window: a tree of the databases of one connection with their collections and
 * indexes on the left, and the tabs of the opened views on the right.
 */
public class CollectionViewerApp {
    /** What a tree item stands for; its data is the database, collection or index name. */
    enum NodeKind { DATABASE, COLLECTION, INDEX }

    private final ConnectionManager connectionManager;
    private final Connection connection;
    private final Shell shell;
    private final Tree tree;
    private final CTabFolder tabFolder;
    private final BackgroundOperationController backgroundOperationController;
    private final DocsViewControllerMongo docsViewController = new DocsViewControllerMongo(new CellEditorProviderMongo());
    private final GridFsViewController gridFsViewController = new GridFsViewController();

    public CollectionViewerApp(Display display, ConnectionManager connectionManager, Connection connection) {
        this.connectionManager = connectionManager;
        this.connection = connection;

        shell = new Shell(display);
        shell.setText(connection.getCurrentServerShortString());
        shell.setLayout(new GridLayout(1, false));
        shell.setSize(1100, 700);
        shell.addListener(SWT.Dispose, e -> connectionManager.closeConnection(connection));

        ToolBar toolBar = new ToolBar(shell, SWT.FLAT);
        ToolItem refreshItem = new ToolItem(toolBar, SWT.PUSH);
        refreshItem.setText("Refresh");
        refreshItem.addListener(SWT.Selection, e -> refresh());
        ToolItem copyUriItem = new ToolItem(toolBar, SWT.PUSH);
        copyUriItem.setText("Copy Connection URI");
        copyUriItem.addListener(SWT.Selection, e -> copyConnectionUri());

        SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tree = new Tree(sash, SWT.BORDER | SWT.SINGLE);
        tree.addListener(SWT.Expand, e -> fillChildren((TreeItem) e.item));
        tree.addListener(SWT.DefaultSelection, e -> {
            if (e.item.getData() == NodeKind.COLLECTION) {
                openCollection((TreeItem) e.item);
            }
        });
        Menu menu = new Menu(tree);
        menu.addListener(SWT.Show, e -> fillTreeMenu(menu));
        tree.setMenu(menu);
        tabFolder = new CTabFolder(sash, SWT.BORDER | SWT.CLOSE);
        sash.setWeights(1, 3);
        backgroundOperationController = new BackgroundOperationController(shell);
        backgroundOperationController.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        fillDatabases();
    }

    public Shell getShell() {
        return shell;
    }

    public DBValueConverter createDBValueConverter() {
        return new MongoConverter();
    }

    public DocsViewControllerMongo getDocsViewController() {
        return docsViewController;
    }

    public DocsTableViewComparator createColComparator() {
        return new DocsTableViewComparatorMongo();
    }

    public BackgroundOperationController getBackgroundOperationController() {
        return backgroundOperationController;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * Opens a tab holding the control that the factory builds in the tab folder; closing the tab
     * disposes the control.
     */
    public <T extends Control> T openTab(String title, Function<Composite, T> factory) {
        CTabItem tab = new CTabItem(tabFolder, SWT.NONE);
        tab.setText(title);
        T control = factory.apply(tabFolder);
        tab.setControl(control);
        tab.addListener(SWT.Dispose, e -> control.dispose());
        tabFolder.setSelection(tab);
        return control;
    }

    /**
     * Opens a tab with the documents of the collection of a tree item.
     */
    CollectionDocsView openCollection(TreeItem collectionItem) {
        String database = collectionItem.getParentItem().getText();
        return openTab(database + "." + collectionItem.getText(),
                parent -> new CollectionDocsView(parent, this, connection, database, collectionItem.getText()));
    }

    /**
     * Opens a tab with the users and roles of the database of a tree item, managed by the
     * controller for the server's version: the user and role commands from MongoDB 2.6 on, the
     * {@code system.users} collections before.
     */
    void openUsersAndRoles(TreeItem databaseItem) {
        UserManagementController controller = connection.isVersionOrLater(2, 6, 0)
                ? new UserManagementControllerMongoDB_2_6() : new UserManagementControllerMongoDB_2_4();
        openTab("Users and Roles: " + databaseItem.getText(),
                parent -> new UsersAndRolesView(parent, connection, databaseItem.getText(), controller));
    }

    /**
     * Opens a workbench tab on the database of a tree item; its session ends when the tab is
     * closed.
     */
    WorkbenchView openWorkbench(TreeItem databaseItem) {
        return openTab("Workbench: " + databaseItem.getText(),
                parent -> new WorkbenchView(parent, this, connection, databaseItem.getText()));
    }

    /**
     * Opens an IntelliShell tab on the database of a tree item; its shell ends when the tab is
     * closed.
     */
    IntelliShellView openIntelliShell(TreeItem databaseItem) {
        return openTab("IntelliShell: " + databaseItem.getText(),
                parent -> new IntelliShellView(parent, this, connection, databaseItem.getText()));
    }

    /**
     * Opens a tab with the files of a GridFS bucket.
     */
    GridFsView openGridFs(String database, String bucket) {
        return openTab(database + " GridFS " + bucket,
                parent -> new GridFsView(parent, gridFsViewController, connection, database, bucket));
    }

    /**
     * The GridFS buckets of a database: the prefixes of its collections named
     * <tt>&lt;bucket&gt;.files</tt>, or "fs" if there are none.
     */
    private List<String> getBuckets(String database) {
        List<String> buckets = new ArrayList<>();
        for (String collection : connection.getCollectionNames(database, true, null)) {
            if (collection.endsWith(".files")) {
                buckets.add(collection.substring(0, collection.length() - ".files".length()));
            }
        }
        if (buckets.isEmpty()) {
            buckets.add("fs");
        }
        return buckets;
    }

    /**
     * Lists the databases of the connection as the tree's top items; their collections are read
     * when an item is expanded.
     */
    private void fillDatabases() {
        tree.removeAll();
        for (String database : connection.getDatabaseNames()) {
            addItem(null, NodeKind.DATABASE, database);
        }
    }

    private TreeItem addItem(TreeItem parent, NodeKind kind, String name) {
        TreeItem item = (parent == null) ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
        item.setText(name);
        item.setData(kind);
        if (kind != NodeKind.INDEX) {
            // A placeholder child makes the item expandable until its children are read
            new TreeItem(item, SWT.NONE);
        }
        return item;
    }

    private void fillChildren(TreeItem item) {
        for (TreeItem child : item.getItems()) {
            child.dispose();
        }
        try {
            if (item.getData() == NodeKind.DATABASE) {
                for (String collection : connection.getCollectionNames(item.getText(), true, null)) {
                    addItem(item, NodeKind.COLLECTION, collection);
                }
            } else if (item.getData() == NodeKind.COLLECTION) {
                List<String> indexes = connectionManager.getIndexNames(connection, item.getParentItem().getText(), item.getText());
                for (String index : indexes) {
                    addItem(item, NodeKind.INDEX, index);
                }
            }
        } catch (ConnectionManagerException ex) {
            MessageDialog.openError(shell, "Error", ex.getMessage());
        }
    }

    private void fillTreeMenu(Menu menu) {
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        TreeItem[] selection = tree.getSelection();
        if (selection.length == 1 && selection[0].getData() == NodeKind.COLLECTION) {
            MenuItem openItem = new MenuItem(menu, SWT.PUSH);
            openItem.setText("Open");
            openItem.addListener(SWT.Selection, e -> openCollection(selection[0]));
        }
        if (selection.length == 1 && selection[0].getData() == NodeKind.DATABASE) {
            MenuItem usersItem = new MenuItem(menu, SWT.PUSH);
            usersItem.setText("Users and Roles");
            usersItem.addListener(SWT.Selection, e -> openUsersAndRoles(selection[0]));
            MenuItem workbenchItem = new MenuItem(menu, SWT.PUSH);
            workbenchItem.setText("Open Workbench");
            workbenchItem.addListener(SWT.Selection, e -> openWorkbench(selection[0]));
            MenuItem intelliShellItem = new MenuItem(menu, SWT.PUSH);
            intelliShellItem.setText("Open IntelliShell");
            intelliShellItem.addListener(SWT.Selection, e -> openIntelliShell(selection[0]));
            String database = selection[0].getText();
            for (String bucket : getBuckets(database)) {
                MenuItem gridFsItem = new MenuItem(menu, SWT.PUSH);
                gridFsItem.setText("GridFS " + bucket);
                gridFsItem.addListener(SWT.Selection, e -> openGridFs(database, bucket));
            }
        }
        MenuItem refreshItem = new MenuItem(menu, SWT.PUSH);
        refreshItem.setText("Refresh");
        refreshItem.addListener(SWT.Selection, e -> refresh());
    }

    /**
     * Reads the database names again and rebuilds the tree.
     */
    void refresh() {
        try {
            connectionManager.refreshDatabaseNames(connection, false);
            fillDatabases();
        } catch (ConnectionManagerException ex) {
            MessageDialog.openError(shell, "Error", ex.getMessage());
        }
    }

    /**
     * Puts the connection's URI, without passwords, on the clipboard.
     */
    void copyConnectionUri() {
        String uri = connectionManager.toUri(connection.getConnectionInfo(), false, true);
        Clipboard clipboard = new Clipboard(shell.getDisplay());
        clipboard.setContents(new Object[] { uri }, new Transfer[] { TextTransfer.getInstance() });
        clipboard.dispose();
    }

    /**
     * Starts the program: {@code [mongodb://host:port/...] [--shell PATH]}.
     */
    public static void main(String[] args) {
        String uri = "mongodb://127.0.0.1:27017";
        for (int i = 0; i < args.length; i++) {
            if ("--shell".equals(args[i]) && i + 1 < args.length) {
                AppProperties.INSTANCE.setUseMegaShellExecutableOnPath(false);
                AppProperties.INSTANCE.setMegaShellExecutablePath(args[++i]);
            } else {
                uri = args[i];
            }
        }

        Display display = new Display();
        ConnectionManager connectionManager = new ConnectionManagerMongo();
        ConnectionInfo info = null;
        try {
            info = connectionManager.fromUri(uri);
            Connection connection = connectionManager.connect(info);
            Shell shell = new CollectionViewerApp(display, connectionManager, connection).getShell();
            shell.open();
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        } catch (ConnectionManagerException | IllegalArgumentException ex) {
            // The URI is logged without its passwords, or not at all when it could not be read.
            Logger.error(ex, "Failed to connect to {0}", info == null ? "the given URI" : connectionManager.toUri(info, false, true));
            MessageDialog.openError(new Shell(display), "Connection error", ex.getMessage());
        } finally {
            display.dispose();
        }
    }
}
