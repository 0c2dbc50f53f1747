package t3.utils.docsview.mongodb;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;

import t3.utils.QueryResult;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.json.JsonParseException;
import t3.utils.properties.AppProperties;
import t3.utils.validation.NumberVerifier;
import t3.utils.validation.Validator;

/**
 * The documents of one collection: query, projection and sort boxes, paging by skip and limit,
 * and the documents as a tree or a table.
 */
public class CollectionDocsView extends DocsViewContainer {
    private final Connection connection;
    private final String dbName;
    private final String collName;
    private final DocsViewControllerMongo controller;

    protected Text txtQuery;
    protected Text txtProjection;
    protected Text txtSort;
    protected Text txtSkip;

    public CollectionDocsView(Composite parent, CollectionViewerApp app, Connection connection, String dbName, String collName) {
        super(parent, SWT.NONE, app.createDBValueConverter());
        this.connection = connection;
        this.dbName = dbName;
        this.collName = collName;
        controller = app.getDocsViewController();
        docsViewController = controller;
        backgroundOperationController = app.getBackgroundOperationController();
        setLayout(new GridLayout(1, false));

        createNavigationBar(this, true);
        docsView = new DocsView(this, this, valueConverter, controller.getCellEditorProvider(), app.createColComparator());
        docsView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        docsView.init(true, AppProperties.CollectionView.TREE);
        docsView.registerFocusListener(focusAdapter);
        setViewSelection(AppProperties.CollectionView.TREE);
        addPopupHandler();
        createBottomStatusBar();

        startQueryDocs();
    }

    @Override
    protected void createNavigationBar(Composite owner, boolean isVisible) {
        toolBar = new Composite(owner, SWT.NONE);
        toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        toolBar.setLayout(new GridLayout(6, false));
        txtQuery = createBox("Query", 5);
        txtProjection = createBox("Projection", 5);
        txtSort = createBox("Sort", 5);

        txtSkip = createBox("Skip", 1);
        txtSkip.setText("0");
        txtSkip.addVerifyListener(new NumberVerifier());
        lblLimit = new Label(toolBar, SWT.NONE);
        lblLimit.setText("Limit");
        txtLimit = new Text(toolBar, SWT.BORDER);
        txtLimit.setText(Integer.toString(AppProperties.INSTANCE.getInitNumDocsInDocsView()));
        txtLimit.setLayoutData(new GridData(50, SWT.DEFAULT));
        txtLimit.addVerifyListener(new NumberVerifier());
        lastLimit = AppProperties.INSTANCE.getInitNumDocsInDocsView();

        Composite buttons = new Composite(toolBar, SWT.NONE);
        buttons.setLayout(new GridLayout(5, false));
        createButton(buttons, "Run", () -> startQueryDocs());
        createButton(buttons, "First", () -> queryPage(0));
        createButton(buttons, "Previous", () -> queryPage(Math.max(0, skip() - limit())));
        btnNext = createButton(buttons, "Next", () -> queryPage(skip() + limit()));
        createButton(buttons, "Last", () -> queryPage(-1));

        toolBarSpace = new Composite(toolBar, SWT.NONE);
        toolBarSpace.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        toolBarSpace.setLayout(new GridLayout(1, false));
        createViewOptions();
    }

    private Text createBox(String label, int span) {
        new Label(toolBar, SWT.NONE).setText(label);
        Text text = new Text(toolBar, SWT.BORDER);
        text.setLayoutData(span > 1 ? new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1) : new GridData(50, SWT.DEFAULT));
        text.addListener(SWT.DefaultSelection, e -> startQueryDocs());
        return text;
    }

    private Button createButton(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, e -> action.run());
        return button;
    }

    private int skip() {
        return Validator.checkIntegerInput(txtSkip, 0);
    }

    private int limit() {
        lastLimit = Validator.checkIntegerInput(txtLimit, lastLimit);
        return lastLimit;
    }

    /**
     * Runs the query from the given skip; -1 is the last page.
     */
    public void queryPage(int skip) {
        txtSkip.setText(Integer.toString(Math.max(skip, 0)));
        runQuery(skip);
    }

    @Override
    public void startQueryDocs() {
        runQuery(skip());
    }

    private void runQuery(int skip) {
        try {
            updateStatus("Running query…", 0);
            controller.retrieveDocuments(connection, dbName, collName, this,
                    txtQuery.getText(), txtProjection.getText(), txtSort.getText(), skip, limit());
        } catch (JsonParseException ex) {
            Text box = new Text[] { txtQuery, txtProjection, txtSort }[ex.getErrCode()];
            String name = new String[] { "Query", "Projection", "Sort" }[ex.getErrCode()];
            updateStatus(String.format("%s: %s (line %d, column %d)", name, ex.getMessage(), ex.getLine(), ex.getColumn()), 0);
            box.setFocus();
            box.setSelection(ex.getErrPos());
        }
    }

    @Override
    public void showResult(QueryResult result, boolean displayDocsCount) {
        super.showResult(result, displayDocsCount);
        if (result != null && !isDisposed()) {
            txtSkip.setText(Integer.toString(result.getFrom()));
        }
    }

    @Override
    protected void cancelTask() {
        if (controller.cancelTask(this)) {
            updateStatus("Query cancelled", 0);
        }
    }

    @Override
    protected Menu fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
        return null;
    }

    @Override
    public void updateFieldValue(Field field, FieldType newType, Object newValue) {
    }

    @Override
    public void selectionChanged() {
    }
}
