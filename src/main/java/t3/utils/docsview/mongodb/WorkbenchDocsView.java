/*
 * Shows workbench or IntelliShell results read-only, either from a live find chain or from a fixed
 * list of documents. The live constructor keeps the connection, names and method calls and asks
 * the controller for a first page. The paging buttons and startQueryDocs call queryPage, and
 * showResult stores the result's start in from, so Previous and Next move relative to the page
 * shown. The static constructor names the given documents and adds them once; it has no navigation
 * bar, and startQueryDocs does nothing for it. The popup menu and the edit hooks are left empty.
 */
package t3.utils.docsview.mongodb;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.QueryResult;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.properties.AppProperties;
import t3.utils.validation.NumberVerifier;
import t3.utils.validation.Validator;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * Read-only documents view of a workbench or IntelliShell result: either a live find chain, which
 * the controller replays page by page, or a static list of documents.
 */
public class WorkbenchDocsView extends DocsViewContainer {
    private final Connection connection;
    private final String dbName;
    private final String collName;
    private final List<ShellMethodCall> methodCalls;
    private final DocsViewControllerMongo controller;
    /**
     * Skip of the page shown, updated from each non-null result in showResult.
     */
    private int from;

    /**
     * A live collection: shows the chain's own page first.
     */
    public WorkbenchDocsView(Composite parent, CollectionViewerApp app, Connection connection, String dbName, String collName, List<ShellMethodCall> methodCalls) {
        super(parent, SWT.NONE, app.createDBValueConverter());
        this.connection = connection;
        this.dbName = dbName;
        this.collName = collName;
        this.methodCalls = methodCalls;
        // Must be assigned before createView, which copies it into docsViewController.
        controller = app.getDocsViewController();
        createView(app);
        // -2 keeps the chain's skip, and 0 its limit
        queryPage(-2, 0);
    }

    /**
     * A static collection.
     */
    public WorkbenchDocsView(Composite parent, CollectionViewerApp app, List<Document> documents) {
        super(parent, SWT.NONE, app.createDBValueConverter());
        // Null method calls mark the static case: they hide the paging bar and make startQueryDocs
        // skip the query.
        connection = null;
        dbName = null;
        collName = null;
        methodCalls = null;
        controller = app.getDocsViewController();
        createView(app);
        // Named as the documents of a query are
        for (Document document : documents) {
            Field id = document.getIdField();
            // Each name is "(n)" from incLastDocIndex, followed by " {_id : …}" with the converted
            // id when the document has an id field.
            document.setName("(" + incLastDocIndex() + ")" + (id == null ? "" : " {_id : " + valueConverter.convertToDisplayString(id) + "}"));
            getContainer().addDocument(document);
        }
        // Called once, after all the documents are in the container.
        docsContainerChanged(null);
    }

    private void createView(CollectionViewerApp app) {
        // Set before the navigation bar and the docs view are built.
        docsViewController = controller;
        backgroundOperationController = app.getBackgroundOperationController();
        setLayout(new GridLayout(1, false));

        createNavigationBar(this, methodCalls != null);
        createDocsView(null, app.createColComparator());
    }

    /**
     * Paging buttons and the limit box for a live collection; the tree and table toggles for both.
     */
    @Override
    protected void createNavigationBar(Composite owner, boolean isVisible) {
        toolBar = new Composite(owner, SWT.NONE);
        toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // In the live case the four columns are the button row, the Limit label, the limit box and
        // the spacer.
        toolBar.setLayout(new GridLayout(4, false));
        if (isVisible) {
            Composite buttons = new Composite(toolBar, SWT.NONE);
            buttons.setLayout(new GridLayout(4, false));
            createButton(buttons, "First", () -> queryPage(0, limit()));
            // Clamped at 0: from 10 with limit 25 asks for skip 0, not -15.
            createButton(buttons, "Previous", () -> queryPage(Math.max(0, from - limit()), limit()));
            // From 25 with limit 25 asks for skip 50.
            btnNext = createButton(buttons, "Next", () -> queryPage(from + limit(), limit()));
            // -1 asks the controller for the last page.
            createButton(buttons, "Last", () -> queryPage(-1, limit()));
            lblLimit = new Label(toolBar, SWT.NONE);
            lblLimit.setText("Limit");
            txtLimit = new Text(toolBar, SWT.BORDER);
            txtLimit.setText(Integer.toString(AppProperties.INSTANCE.getInitNumDocsInDocsView()));
            txtLimit.setLayoutData(new GridData(50, SWT.DEFAULT));
            txtLimit.addVerifyListener(new NumberVerifier());
            // Also serves as the fallback limit when the box holds no valid number.
            lastLimit = AppProperties.INSTANCE.getInitNumDocsInDocsView();
        }
        toolBarSpace = new Composite(toolBar, SWT.NONE);
        toolBarSpace.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        toolBarSpace.setLayout(new GridLayout(1, false));
        createViewOptions();
    }

    /**
     * Only called in the live case: txtLimit exists only when the paging bar was built.
     */
    private int limit() {
        // The previous limit is passed as the fallback, and whatever checkIntegerInput returns
        // becomes the new lastLimit.
        lastLimit = Validator.checkIntegerInput(txtLimit, lastLimit);
        return lastLimit;
    }

    /**
     * Replays the chain from the given skip (-1 the last page, -2 the chain's own skip) with the
     * given limit (0 the chain's own).
     */
    public void queryPage(int skip, int limit) {
        // A failed replay is logged and shown in the status line instead of being thrown to the
        // button handler.
        try {
            updateStatus("Running query…", 0);
            controller.retrieveDocuments(connection, dbName, collName, this, methodCalls, skip, limit);
        } catch (Exception ex) {
            Logger.error(ex, "Could not replay {0}", methodCalls);
            updateStatus("Could not run the query: " + ex.getMessage(), 0);
        }
    }

    @Override
    public void startQueryDocs() {
        if (methodCalls != null) {
            // Runs the current page again with the limit in the box.
            queryPage(from, limit());
        }
    }

    @Override
    public void showResult(QueryResult result, boolean displayDocsCount) {
        super.showResult(result, displayDocsCount);
        // A null result keeps the previous start.
        if (result != null) {
            from = result.getFrom();
        }
    }

    @Override
    protected Menu fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
        // No menu is returned, so the view offers no actions on documents.
        return null;
    }

    /**
     * Does nothing: field edits are not applied in this view.
     */
    @Override
    public void updateFieldValue(Field field, FieldType newType, Object newValue) {
    }

    /**
     * Does nothing: a change of selection needs no handling here.
     */
    @Override
    public void selectionChanged() {
    }
}
