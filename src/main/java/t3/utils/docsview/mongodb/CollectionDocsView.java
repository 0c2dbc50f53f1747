/*
 * Lets the user browse and change the documents of one MongoDB collection. The navigation bar's
 * query, projection and sort boxes and the skip and limit fields feed runQuery, which passes their
 * text to the shared DocsViewControllerMongo; results come back through showResult, which writes
 * the start actually used into the Skip box. A JSON parse error thrown for box text is caught in
 * withQuery and pointed at the box it names. The popup menu is filled in fillPopupMenu from the
 * single selected field, and its items act through the controller with this view's connection,
 * database and collection, mostly after a chain of dialogs where any cancel ends the chain.
 */
package t3.utils.docsview.mongodb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

import com.mongodb.BasicDBObject;

import t3.utils.QueryResult;
import t3.utils.SerializationOption;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManagerException;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.MultiOption;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportFormat;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.QueryResultMongo;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.mongodb.schemascanner.SchemaScannerView;
import t3.utils.properties.AppProperties;
import t3.utils.validation.NumberVerifier;
import t3.utils.validation.Validator;

/**
 * The documents of one collection: query, projection and sort boxes, paging by skip and limit,
 * the documents as a tree or a table, and a popup menu that edits, inserts and deletes documents,
 * opens the collection's tools, and exports, imports and validates documents.
 */
public class CollectionDocsView extends DocsViewContainer {
    private final CollectionViewerApp app;
    private final Connection connection;
    private final String dbName;
    private final String collName;
    /**
     * The same object as the inherited docsViewController, kept with its Mongo type so its
     * collection-specific methods need no casts.
     */
    private final DocsViewControllerMongo controller;
    /**
     * Serializes fields to JSON for the edit dialogs, lists and converts the editable types, and
     * maps parsed values to field types.
     */
    private final MongoConverter converter = new MongoConverter();

    /**
     * Read again on every run; their order Query, Projection, Sort is the order withQuery indexes
     * by error code.
     */
    protected Text txtQuery;
    protected Text txtProjection;
    protected Text txtSort;
    protected Text txtSkip;

    /**
     * Builds the bar, then the docs view, then queries at once so the view opens on its first
     * page; the query reads txtSkip and txtLimit, so the bar must exist before startQueryDocs.
     */
    public CollectionDocsView(Composite parent, CollectionViewerApp app, Connection connection, String dbName, String collName) {
        super(parent, SWT.NONE, app.createDBValueConverter());
        this.app = app;
        this.connection = connection;
        this.dbName = dbName;
        this.collName = collName;
        // Both controllers are the app's shared instances, set on the inherited fields before the
        // docs view is created.
        controller = app.getDocsViewController();
        docsViewController = controller;
        backgroundOperationController = app.getBackgroundOperationController();
        setLayout(new GridLayout(1, false));

        createNavigationBar(this, true);
        createDocsView(controller.getCellEditorProvider(), app.createColComparator());

        startQueryDocs();
    }

    @Override
    protected void createNavigationBar(Composite owner, boolean isVisible) {
        // A six-column grid: each wide box takes a label cell plus five cells and so fills a row,
        // and Skip label, Skip, Limit label, Limit, buttons and spacer fill the fourth row's six
        // cells.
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
        // Fallback value that limit() passes to checkIntegerInput; limit() stores each result back
        // here.
        lastLimit = AppProperties.INSTANCE.getInitNumDocsInDocsView();

        Composite buttons = new Composite(toolBar, SWT.NONE);
        buttons.setLayout(new GridLayout(5, false));
        createButton(buttons, "Run", () -> startQueryDocs());
        createButton(buttons, "First", () -> queryPage(0));
        // One page back, never below 0: skip 30 with limit 50 gives max(0, -20) = 0.
        createButton(buttons, "Previous", () -> queryPage(Math.max(0, skip() - limit())));
        // One page on: skip 50 with limit 50 queries from 100.
        btnNext = createButton(buttons, "Next", () -> queryPage(skip() + limit()));
        // -1 asks for the last page; the box shows 0 until showResult writes the real start from
        // the result.
        createButton(buttons, "Last", () -> queryPage(-1));

        toolBarSpace = new Composite(toolBar, SWT.NONE);
        // Takes the width left over in the fourth row.
        toolBarSpace.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        toolBarSpace.setLayout(new GridLayout(1, false));
        createViewOptions();
    }

    private Text createBox(String label, int span) {
        new Label(toolBar, SWT.NONE).setText(label);
        Text text = new Text(toolBar, SWT.BORDER);
        // Wide boxes stretch over their span; Skip gets a fixed 50-pixel width like Limit.
        text.setLayoutData(span > 1 ? new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1) : new GridData(50, SWT.DEFAULT));
        // Enter in any of the boxes runs the query.
        text.addListener(SWT.DefaultSelection, e -> startQueryDocs());
        return text;
    }

    private int skip() {
        // 0 is the fallback handed to checkIntegerInput for the Skip box.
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
        // The box never shows a negative start, while runQuery still receives -1 for the last
        // page.
        txtSkip.setText(Integer.toString(Math.max(skip, 0)));
        runQuery(skip);
    }

    @Override
    public void startQueryDocs() {
        // Uses the skip in the box, so Run and Enter stay on the current page.
        runQuery(skip());
    }

    private void runQuery(int skip) {
        // A parse error replaces this status in withQuery.
        updateStatus("Running query…", 0);
        // limit() is evaluated when the action runs inside withQuery, and it refreshes lastLimit
        // as a side effect.
        withQuery(() -> controller.retrieveDocuments(connection, dbName, collName, this,
                txtQuery.getText(), txtProjection.getText(), txtSort.getText(), skip, limit()));
    }

    /**
     * Like Runnable, but lets the action throw the JsonParseException raised for bad box text.
     */
    private interface QueryAction {
        void run() throws JsonParseException;
    }

    /**
     * Runs an action on the query boxes; a parse error is shown for the box it came from.
     */
    private void withQuery(QueryAction action) {
        try {
            action.run();
        } catch (JsonParseException ex) {
            // The error code is an index into the three boxes, 0 query, 1 projection, 2 sort; e.g.
            // code 2 reports and focuses Sort.
            Text box = new Text[] { txtQuery, txtProjection, txtSort }[ex.getErrCode()];
            String name = new String[] { "Query", "Projection", "Sort" }[ex.getErrCode()];
            updateStatus(String.format("%s: %s (line %d, column %d)", name, ex.getMessage(), ex.getLine(), ex.getColumn()), 0);
            box.setFocus();
            // Puts the caret at the error offset inside that box.
            box.setSelection(ex.getErrPos());
        }
    }

    @Override
    public void showResult(QueryResult result, boolean displayDocsCount) {
        super.showResult(result, displayDocsCount);
        // Skipped for a null result or once the view is disposed; otherwise the start the result
        // reports replaces what the box held, e.g. the real start after Last.
        if (result != null && !isDisposed()) {
            txtSkip.setText(Integer.toString(result.getFrom()));
        }
    }

    @Override
    public void refreshDocument(Document document) {
        // Reloads one document with the projection in the box, so it shows the same fields as the
        // other rows.
        controller.refreshDocument(connection, dbName, collName, this, document, projection());
    }

    private BasicDBObject projection() {
        try {
            // A blank or unparsable projection gives null, and no error is shown here.
            return txtProjection.getText().trim().isEmpty() ? null : new JsonParserMongoDB().parse(txtProjection.getText());
        } catch (JsonParseException ex) {
            return null;
        }
    }

    @Override
    public void updateFieldValue(Field field, FieldType newType, Object newValue) {
        // Also the target of the Change Type items, with the value already converted.
        controller.updateFieldValue(connection, dbName, collName, this, field, newType, newValue);
    }

    /**
     * Nothing to track; fillPopupMenu reads the selection itself.
     */
    @Override
    public void selectionChanged() {
    }

    // ---- input ----

    /**
     * @return the text entered, null when cancelled
     */
    protected String ask(String title, String message, String initialValue, boolean isMultiLine) {
        // Subclassed only to choose the input style: multi-line with a vertical scrollbar for
        // documents, the default single line otherwise.
        InputDialog dialog = new InputDialog(getShell(), title, message, initialValue, null) {
            @Override
            protected int getInputTextStyle() {
                return isMultiLine ? SWT.MULTI | SWT.BORDER | SWT.V_SCROLL : super.getInputTextStyle();
            }
        };
        return dialog.open() == Window.OK ? dialog.getValue() : null;
    }

    /**
     * Asks for a value in shell JSON syntax, e.g. {@code 5}, {@code "text"} or {@code ISODate("…")}.
     *
     * @return the value wrapped as the field "v" of a document, null when cancelled or invalid
     */
    protected BasicDBObject askValue(String title, String initialValue) {
        String text = ask(title, "Value (JSON):", initialValue, false);
        if (text == null) {
            return null;
        }
        try {
            // Wraps the text as a one-key document so any single value parses through the document
            // parser, e.g. 5 becomes {v: 5}; callers unwrap it with get("v").
            return new JsonParserMongoDB().parse("{v: " + text + "\n}");
        } catch (JsonParseException ex) {
            showErrorMessage(title, "Invalid value: " + ex.getMessage());
            return null;
        }
    }

    /**
     * @return the documents a change applies to, null when cancelled
     */
    protected MultiOption askMultiOption(String title) {
        int choice = new MessageDialog(getShell(), title, null, "Apply to which documents?", MessageDialog.QUESTION,
                new String[] { "Current Document", "Result Set", "All Documents", IDialogConstants.CANCEL_LABEL }, 0).open();
        // Buttons 0 to 2 map by position onto MultiOption.values(), so the enum order must match
        // the labels; Cancel (3) and closing the dialog (-1) give null.
        return (choice >= 0 && choice < 3) ? MultiOption.values()[choice] : null;
    }

    private Field selected() {
        List<Field> selected = docsView.getSelectedFields();
        // None or several selected fields give null, which leaves out all the per-field items.
        return selected.size() == 1 ? selected.get(0) : null;
    }

    // ---- menu ----

    private void addItem(Menu menu, String text, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> action.run());
    }

    @Override
    protected Menu fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
        // Read once; the items for the field's kind appear only when exactly one field is
        // selected.
        Field field = selected();
        if (states.mnCollectionCopyValue) {
            addItem(menu, "Copy Value", () -> copySelectionToClipboard(true));
            addItem(menu, "Copy Field", () -> copySelectionToClipboard(false));
        }
        if (states.mnCollectionCopyValue || states.mnCollectionCopyMultiple) {
            addItem(menu, "Copy Documents", this::copyDocumentsToClipboard);
            new MenuItem(menu, SWT.SEPARATOR);
        }
        // Value, key and type items are for fields; a whole Document gets its own items further
        // down.
        if (field != null && !(field instanceof Document)) {
            addItem(menu, "Edit Value…", this::editValue);
            addItem(menu, "Rename Key…", this::renameKey);
            addChangeTypeMenu(menu, field);
            addItem(menu, "Remove Field", this::removeField);
        }
        if (field instanceof ObjectField) {
            addItem(menu, "Add Key…", this::addKey);
            addItem(menu, "Set Value at Path…", this::addNewValue);
        }
        if (field instanceof ArrayField) {
            addItem(menu, "Add Element…", this::addElementInTableView);
            addItem(menu, "Remove First Element", () -> controller.removeElement(connection, dbName, collName, this, (ArrayField) field, false));
            addItem(menu, "Remove Last Element", () -> controller.removeElement(connection, dbName, collName, this, (ArrayField) field, true));
        }
        if (field != null && field.isArrayElement()) {
            // Passes the parent array and the element's name to the controller.
            addItem(menu, "Remove Element", () -> controller.removeElement(connection, dbName, collName, this, field.getParentArray(), field.getName()));
        }
        if (field instanceof Document) {
            addItem(menu, "Edit Document…", this::editDocumentJson);
            addItem(menu, "Refresh Document", this::refreshDocument);
            addItem(menu, "Delete Document", this::deleteDocument);
        }
        if (states.mnCollectionCopyMultiple) {
            addItem(menu, "Delete Selected Items", this::removeMultipleItems);
        }
        // The collection-wide items below appear whatever the selection.
        new MenuItem(menu, SWT.SEPARATOR);
        addItem(menu, "Insert Document…", this::addDocument);
        addItem(menu, "Update Documents…", () -> showUpdateDialog(true));
        addItem(menu, "Remove Documents…", () -> showRemoveDialog(true));
        // Counts with the query boxes' text; a parse error is shown at its box through withQuery.
        addItem(menu, "Count Documents", () -> withQuery(() -> controller.getDocumentCount(connection, dbName, collName, this,
                txtQuery.getText(), txtProjection.getText(), txtSort.getText())));
        addItem(menu, "Find First", () -> withQuery(() -> controller.retrieveOne(connection, dbName, collName, this,
                txtQuery.getText(), txtProjection.getText())));
        addItem(menu, "Go to _id…", this::showQueryBuilder);
        addToolsMenu(menu);
        // The selected-documents export items appear only when something is selected.
        addExportMenu(menu, !docsView.getSelectedFields().isEmpty());
        addImportMenu(menu);
        return menu;
    }

    private void addChangeTypeMenu(Menu menu, Field field) {
        MenuItem cascade = new MenuItem(menu, SWT.CASCADE);
        cascade.setText("Change Type");
        Menu types = new Menu(cascade);
        cascade.setMenu(types);
        for (FieldType type : converter.getEditableTypes()) {
            // One item per editable type; the value is converted when the item is clicked, not
            // when the menu is built.
            addItem(types, type.toString(), () -> updateFieldValue(field, type,
                    converter.convertToOtherType(field.getType(), field.getValue(), type)));
        }
    }

    private void addToolsMenu(Menu menu) {
        MenuItem cascade = new MenuItem(menu, SWT.CASCADE);
        cascade.setText("Tools");
        Menu tools = new Menu(cascade);
        cascade.setMenu(tools);
        // Each tool opens in its own tab with a refresher bound to this collection; Explain also
        // takes the current skip and limit.
        addItem(tools, "Explain Query", () -> openTool("Explain " + collName, v -> withQuery(() -> controller.explain(connection, dbName, collName, v,
                txtQuery.getText(), txtProjection.getText(), txtSort.getText(), skip(), limit()))));
        addItem(tools, "Collection Statistics", () -> openTool("Stats " + collName, v -> controller.refreshCollectionStats(connection, dbName, collName, v)));
        addItem(tools, "Database Statistics", () -> openTool("Stats " + dbName, v -> controller.refreshDatabaseStats(connection, dbName, v)));
        addItem(tools, "All Collections' Statistics", () -> openTool("Collections of " + dbName, v -> controller.refreshAllCollectionStats(connection, dbName, v)));
        addItem(tools, "Server Build Info", () -> openTool("Build Info", v -> controller.refreshServerBuildInfo(connection, v)));
        addItem(tools, "Server Status", () -> openTool("Server Status", v -> controller.refreshServerStatus(connection, v)));
        addItem(tools, "Index Properties…", () -> {
            // Defaults to _id_, the name of the index MongoDB keeps on _id in every collection.
            String index = ask("Index Properties", "Index name:", "_id_", false);
            if (index != null) {
                openTool("Index " + index, v -> controller.refreshIndexProperties(connection, dbName, collName, index, v));
            }
        });
        // openTool returns the created view, so the operations view also gets a killer that ends
        // an operation through the controller.
        addItem(tools, "Current Operations", () -> openTool("Current Operations", v -> controller.refreshCurrentOps(connection, dbName, v, 0, 50, true))
                .setOperationKiller((v, op) -> controller.killOperation(connection, dbName, v, op)));
        addItem(tools, "Analyze Schema…", this::analyzeSchema);
        addItem(tools, "Compare/Sync with…", this::compareWith);
    }

    private Menu addSubMenu(Menu menu, String text) {
        MenuItem cascade = new MenuItem(menu, SWT.CASCADE);
        cascade.setText(text);
        Menu subMenu = new Menu(cascade);
        cascade.setMenu(subMenu);
        return subMenu;
    }

    private void addExportMenu(Menu menu, boolean hasSelection) {
        Menu export = addSubMenu(menu, "Export");
        addItem(export, "Query Result to File…", () -> exportToFile(false));
        addItem(export, "Query Result to Clipboard…", () -> exportToClipboard(false));
        addItem(export, "Query Result to Collection…", () -> exportToCollection(false));
        if (hasSelection) {
            new MenuItem(export, SWT.SEPARATOR);
            addItem(export, "Selected Documents to File…", () -> exportToFile(true));
            addItem(export, "Selected Documents to Clipboard…", () -> exportToClipboard(true));
            addItem(export, "Selected Documents to Collection…", () -> exportToCollection(true));
        }
    }

    private void addImportMenu(Menu menu) {
        Menu imports = addSubMenu(menu, "Import");
        addItem(imports, "JSON File…", this::importJsonFile);
        addItem(imports, "JSON from Clipboard…", this::importFromClipboard);
        addItem(imports, "Collection…", this::importFromCollection);
        new MenuItem(imports, SWT.SEPARATOR);
        addItem(imports, "Validate JSON File…", this::validateJsonFile);
        addItem(imports, "Validate JSON Text…", this::validateJsonText);
    }

    ToolResultView openTool(String title, Consumer<ToolResultView> refresher) {
        // Returns the view the app creates in the new tab so callers can set it up further.
        return app.openTab(title, parent -> new ToolResultView(parent, app, refresher));
    }

    /**
     * Asks how many of the newest documents to sample and whether to ignore the elements of arrays,
     * then opens the schema of the collection.
     */
    public void analyzeSchema() {
        String number = ask("Analyze Schema", "Number of newest documents to sample:", "1000", false);
        if (number == null) {
            return;
        }
        // Accepts 1 to 999999999 after trimming: no zero, sign or leading zero, and at most nine
        // digits so parseInt cannot overflow; "0100" and "1e3" are refused.
        if (!number.trim().matches("[1-9][0-9]{0,8}")) {
            showErrorMessage("Analyze Schema", "Not a number of documents: " + number);
            return;
        }
        // No is the default button; Yes (0) asks to ignore array elements, No (1) to scan them,
        // and Cancel (2) or closing (-1) opens nothing.
        int choice = new MessageDialog(getShell(), "Analyze Schema", null, "Ignore the elements of arrays?", MessageDialog.QUESTION,
                new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL }, 1).open();
        if (choice == 0 || choice == 1) {
            app.openTab("Schema " + collName, parent -> new SchemaScannerView(parent, app, connection, dbName, collName,
                    Integer.parseInt(number.trim()), choice == 0));
        }
    }

    /**
     * Asks for another collection of the connection and opens the comparison with it.
     */
    public void compareWith() {
        // Suggests the first other collection of this database; with none, the suggestion is the
        // database name and a dot.
        List<String> others = new ArrayList<>(connection.getCollectionNames(dbName, true, null));
        others.remove(collName);
        String other = ask("Compare/Sync", "Compare " + dbName + "." + collName + " with the collection (database.collection):",
                dbName + "." + (others.isEmpty() ? "" : others.get(0)), false);
        if (other == null) {
            return;
        }
        // Splits at the first dot, so a collection name may hold dots: "shop.orders.2" gives
        // database shop and collection orders.2.
        int dot = other.indexOf('.');
        String otherDbName = other.substring(0, Math.max(dot, 0));
        String otherCollName = other.substring(dot + 1);
        // Without a dot the database part is empty and the input is refused before any lookup;
        // otherwise the collection must exist in that database.
        if (dot < 0 || !connection.getCollectionNames(otherDbName, true, null).contains(otherCollName)) {
            showErrorMessage("Compare/Sync", "No collection " + other);
            return;
        }
        app.openTab("Compare " + collName + " / " + otherCollName,
                parent -> new CollectionSyncView(parent, app, connection, dbName, collName, otherDbName, otherCollName));
    }

    // ---- hooks ----

    public void addDocument() {
        // Multi-line dialog prefilled with an empty document; a parse error is reported instead of
        // inserting.
        String json = ask("Insert Document", "Document (JSON):", "{\n}", true);
        if (json != null) {
            try {
                controller.addDocument(connection, dbName, collName, this, json);
            } catch (JsonParseException ex) {
                showErrorMessage("Insert Document", "Invalid JSON: " + ex.getMessage());
            }
        }
    }

    public void editDocumentJson() {
        Field doc = selected();
        // Prefilled with the selected document as JSON; the menu offers this only for a Document,
        // which the cast below relies on.
        String json = ask("Edit Document", "Document (JSON):", converter.getJsonSerializer().serialize(doc).text, true);
        if (json != null) {
            try {
                controller.updateFromJson(connection, dbName, collName, this, (Document) doc, json);
            } catch (JsonParseException ex) {
                showErrorMessage("Edit Document", "Invalid JSON: " + ex.getMessage());
            }
        }
    }

    public void refreshDocument() {
        refreshDocument((Document) selected());
    }

    public void deleteDocument() {
        Document doc = (Document) selected();
        // Nothing is deleted unless the question is answered Yes.
        if (MessageDialog.openQuestion(getShell(), "Delete Document", "Delete " + doc.getName() + "?")) {
            controller.deleteDocument(connection, dbName, collName, this, doc);
        }
    }

    public void removeMultipleItems() {
        // The confirmation is a callback that gets counters of documents, fields and array
        // elements and returns the answer, e.g. "Delete 2 document(s), 3 field(s) and 0 array
        // element(s)?".
        controller.removeMultipleItems(connection, dbName, collName, this,
                counters -> MessageDialog.openQuestion(getShell(), "Delete Selected Items", String.format(
                        "Delete %d document(s), %d field(s) and %d array element(s)?", counters.first, counters.second, counters.third)),
                docsView.getSelectedFields());
    }

    public void editValue() {
        Field field = selected();
        // Prefilled with the value alone; a cancelled or invalid value leaves value null and skips
        // the scope question.
        BasicDBObject value = askValue("Edit Value", converter.getJsonSerializer().serialize(field, SerializationOption.FIELD_VALUE_ONLY).text);
        MultiOption option = (value == null) ? null : askMultiOption("Edit Value");
        if (option != null) {
            // The query box's text goes along with the scope chosen, and get("v") unwraps the
            // parsed value.
            controller.editValue(connection, dbName, collName, this, field, txtQuery.getText(), value.get("v"), option);
        }
    }

    public void renameKey() {
        Field field = selected();
        String name = ask("Rename Key", "New name:", field.getName(), false);
        MultiOption option = (name == null) ? null : askMultiOption("Rename Key");
        // The current document is renamed through updateFieldName; the wider scopes go through
        // renameField with the query text.
        if (option == MultiOption.CURRENT_DOCUMENT) {
            controller.updateFieldName(connection, dbName, collName, this, field, name);
        } else if (option != null) {
            controller.renameField(connection, dbName, collName, this, field, txtQuery.getText(), name, option);
        }
    }

    public void removeField() {
        Field field = selected();
        // Button 0 removes from this document, 1 from all documents (passed as true); Cancel (2)
        // or closing (-1) does nothing.
        int choice = new MessageDialog(getShell(), "Remove Field", null, "Remove " + field.getPathName() + " from", MessageDialog.QUESTION,
                new String[] { "This Document", "All Documents", IDialogConstants.CANCEL_LABEL }, 0).open();
        if (choice == 0 || choice == 1) {
            controller.removeField(connection, dbName, collName, this, field, choice == 1);
        }
    }

    public void addKey() {
        ObjectField parent = (ObjectField) selected();
        String name = ask("Add Key", "Key name:", "", false);
        // Each question follows only an answered one: cancelling the name skips the value; the
        // value defaults to an empty string.
        BasicDBObject value = (name == null) ? null : askValue("Add Key", "\"\"");
        MultiOption option = (value == null) ? null : askMultiOption("Add Key");
        if (option != null) {
            Object v = value.get("v");
            // The field type is derived from the parsed value rather than asked for.
            controller.addKey(connection, dbName, collName, this, parent, txtQuery.getText(), converter.getDatabaseObjectType(v), name, v, option);
        }
    }

    public void addNewValue() {
        Field root = selected();
        String path = ask("Set Value at Path", "Path below " + (root instanceof Document ? "the document" : root.getPathName()) + " (a.b.c):", "", false);
        // An empty path ends the chain here as well.
        BasicDBObject value = (path == null || path.isEmpty()) ? null : askValue("Set Value at Path", "\"\"");
        MultiOption option = (value == null) ? null : askMultiOption("Set Value at Path");
        if (option != null) {
            // All names but the last become ObjectField steps and the last names the new field:
            // "a.b.c" gives steps a and b and field c, and "x" gives no steps.
            List<String> names = Arrays.asList(path.split("\\."));
            List<Field> fieldPath = new ArrayList<>();
            for (String name : names.subList(0, names.size() - 1)) {
                fieldPath.add(new ObjectField(name));
            }
            Object v = value.get("v");
            Field field = controller.createField(names.get(names.size() - 1), converter.getDatabaseObjectType(v), v);
            // Walks from step 0; the callback asks before a non-object met on the path is
            // overwritten.
            controller.addNewValue(connection, dbName, collName, this, root, fieldPath, 0, field, option, txtQuery.getText(),
                    f -> MessageDialog.openQuestion(getShell(), "Set Value at Path", f.getPathName() + " is not an object. Overwrite it?"));
        }
    }

    public void addElementInTableView() {
        ArrayField array = (ArrayField) selected();
        // The element defaults to an empty string.
        BasicDBObject value = askValue("Add Element", "\"\"");
        if (value != null) {
            Object v = value.get("v");
            controller.addElement(connection, dbName, collName, this, array, converter.getDatabaseObjectType(v), v);
        }
    }

    public void showUpdateDialog(boolean preselectQuery) {
        // With preselectQuery the query box's text is offered, otherwise {}; cancelling here
        // leaves update null and ends the chain.
        String query = ask("Update Documents", "Query:", preselectQuery ? txtQuery.getText() : "{}", false);
        String update = (query == null) ? null : ask("Update Documents", "Update:", "{$set: {}}", false);
        if (update == null) {
            return;
        }
        int choice = new MessageDialog(getShell(), "Update Documents", null, "Which documents?", MessageDialog.QUESTION,
                new String[] { "All Matching", "First Matching", "Upsert", IDialogConstants.CANCEL_LABEL }, 0).open();
        // Two flags go to updateAll: Upsert (2) sets the first, All Matching (0) the second, and
        // First Matching (1) sets neither.
        if (choice >= 0 && choice < 3) {
            try {
                // Success shows the message and refreshes the view; failure only reports it.
                controller.updateAll(connection, dbName, collName, query, update, choice == 2, choice == 0, this,
                        msg -> operationDoneAndRefresh("Update Documents", msg), msg -> operationFailedWith("Update Documents", msg));
            } catch (JsonParseException ex) {
                showErrorMessage("Update Documents", "Invalid JSON: " + ex.getMessage());
            }
        }
    }

    public void showRemoveDialog(boolean preselectQuery) {
        String query = ask("Remove Documents", "Remove the documents matching:", preselectQuery ? txtQuery.getText() : "{}", false);
        if (query != null) {
            try {
                controller.removeAll(connection, dbName, collName, query, this,
                        msg -> operationDoneAndRefresh("Remove Documents", msg), msg -> operationFailedWith("Remove Documents", msg));
            } catch (JsonParseException ex) {
                showErrorMessage("Remove Documents", "Invalid JSON: " + ex.getMessage());
            }
        }
    }

    /**
     * Returns null only to satisfy the callback's Object result.
     */
    private Object operationDoneAndRefresh(String title, String message) {
        operationDone(title, message);
        refresh();
        return null;
    }

    private Object operationFailedWith(String title, String message) {
        operationFailed(title, message);
        return null;
    }

    /**
     * Shows the document of an _id that the user enters.
     */
    public void showQueryBuilder() {
        // The _id is typed in shell syntax with an empty prefill and unwrapped from v below.
        BasicDBObject id = askValue("Go to _id", "");
        if (id != null) {
            controller.getDocument(connection, dbName, collName, this, id.get("v"), found -> {
                // The callback gets a pair: the document in first, or an error message in second
                // when first is null; a found document is shown as a one-document result.
                if (found.first == null) {
                    showErrorMessage("Go to _id", found.second);
                } else {
                    QueryResult result = new QueryResultMongo(null, null, null);
                    result.addDocument(found.first);
                    showResult(result, true);
                }
                return null;
            });
        }
    }

    // ---- import and export ----

    /**
     * @return the path chosen in a file dialog of the given style (SWT.OPEN or SWT.SAVE), null when cancelled
     */
    protected String askFile(String title, int style) {
        FileDialog dialog = new FileDialog(getShell(), style);
        dialog.setText(title);
        // Makes a save dialog ask before an existing file is replaced.
        dialog.setOverwrite(true);
        return dialog.open();
    }

    /**
     * Asks for the format and the CSV options; the CSV columns offered are the top-level fields of
     * the documents exported.
     *
     * @return the answered dialog, null when cancelled
     */
    private TransferOptionsDialog askExportOptions(String title, boolean isSelection) {
        // Selected fields are reduced to their documents by the controller; otherwise the
        // container's documents are used.
        Collection<Document> documents = isSelection ? controller.extractSelectedDocuments(docsView.getSelectedFields())
                : getContainer().getDocuments();
        // Column names kept in first-seen order without duplicates: documents {a, b} and {b, c}
        // give "a,b,c".
        Set<String> fields = new LinkedHashSet<>();
        for (Document document : documents) {
            for (Field field : document.getFields()) {
                fields.add(field.getName());
            }
        }
        TransferOptionsDialog dialog = new TransferOptionsDialog(getShell(), title, true, String.join(",", fields));
        return dialog.open() == Window.OK ? dialog : null;
    }

    /**
     * @return the insertion mode chosen, null when cancelled
     */
    private DocumentInsertionMode askInsertionMode(String title) {
        // The same dialog without export options or columns; only the insertion mode is read.
        TransferOptionsDialog dialog = new TransferOptionsDialog(getShell(), title, false, "");
        return dialog.open() == Window.OK ? dialog.getInsertionMode() : null;
    }

    /**
     * Asks for a collection as "database.collection", or its name alone for one of this database.
     *
     * @return the database and collection names, null when cancelled
     */
    private String[] askCollection(String title, String message) {
        // Prefilled with this database and a dot; blank input cancels.
        String name = ask(title, message, dbName + ".", false);
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        int dot = name.indexOf('.');
        // Split at the first dot and trimmed: " shop . orders " gives shop and orders, and
        // "orders" gives this database and orders.
        return dot < 0 ? new String[] { dbName, name.trim() } : new String[] { name.substring(0, dot).trim(), name.substring(dot + 1).trim() };
    }

    /**
     * Opens one more connection to this server, for a transfer that closes its connection when done.
     */
    private Connection connectAgain(String title) {
        try {
            // A new connection built from the same connection info, so the transfer can close it
            // while this view's connection stays open.
            return app.getConnectionManager().connect(connection.getConnectionInfo());
        } catch (ConnectionManagerException ex) {
            showErrorMessage(title, ex.getMessage());
            return null;
        }
    }

    /**
     * Exports the result of the query boxes (all of it, not only the page shown) or the selected
     * documents to a JSON or CSV file.
     */
    public void exportToFile(boolean isSelection) {
        String file = askFile("Export Documents", SWT.SAVE);
        // File first, then options; cancelling either leaves options null and stops.
        TransferOptionsDialog options = (file == null) ? null : askExportOptions("Export Documents", isSelection);
        if (options == null) {
            return;
        }
        if (isSelection) {
            controller.exportSelectedDocumentsToFile(docsView.getSelectedFields(), this, file, options.getFormat(), options.getCsvOptions());
        } else {
            // Passes 0 and 0 in place of the paging values, so the whole query result is exported,
            // not the page shown.
            withQuery(() -> controller.exportDocumentsToFile(connection, dbName, collName, this, file, options.getFormat(), options.getCsvOptions(),
                    txtQuery.getText(), txtProjection.getText(), txtSort.getText(), 0, 0));
        }
    }

    public void exportToClipboard(boolean isSelection) {
        TransferOptionsDialog options = askExportOptions("Export Documents", isSelection);
        if (options == null) {
            return;
        }
        if (isSelection) {
            controller.exportSelectedDocumentsToClipboard(this, docsView.getSelectedFields(), options.getFormat(), options.getCsvOptions(), true, getShell());
        } else {
            withQuery(() -> controller.exportDocumentsToClipboard(connection, dbName, collName, this, options.getFormat(), options.getCsvOptions(),
                    txtQuery.getText(), txtProjection.getText(), txtSort.getText(), 0, 0, getShell()));
        }
    }

    public void exportToCollection(boolean isSelection) {
        String[] target = askCollection("Export Documents", "Target collection (database.collection):");
        // A null target skips the mode question, so mode stays null and the export stops.
        DocumentInsertionMode mode = (target == null) ? null : askInsertionMode("Export Documents");
        if (mode == null) {
            return;
        }
        if (isSelection) {
            // The exporter closes its target connection when done.
            Connection targetConnection = connectAgain("Export Documents");
            if (targetConnection != null) {
                controller.exportSelectedDocumentsToCollection(docsView.getSelectedFields(), this, targetConnection, target[0], target[1],
                        mode, app.getConnectionManager());
            }
        } else {
            // The query export reuses this view's connection as the target connection instead of
            // opening another.
            withQuery(() -> controller.exportDocumentsToCollection(connection, dbName, collName, this,
                    txtQuery.getText(), txtProjection.getText(), txtSort.getText(), 0, 0,
                    connection, target[0], target[1], false, mode, app.getConnectionManager(), false));
        }
    }

    public void importJsonFile() {
        String file = askFile("Import Documents", SWT.OPEN);
        DocumentInsertionMode mode = (file == null) ? null : askInsertionMode("Import Documents");
        if (mode != null) {
            controller.importDocumentsFromJsonFile(connection, dbName, collName, this, file, mode);
        }
    }

    public void importFromClipboard() {
        // Opened only to read the text and disposed at once; content that is not text gives null.
        Clipboard clipboard = new Clipboard(getDisplay());
        String text = (String) clipboard.getContents(TextTransfer.getInstance());
        clipboard.dispose();
        if (text == null) {
            showErrorMessage("Import Documents", "The clipboard holds no text.");
            return;
        }
        DocumentInsertionMode mode = askInsertionMode("Import Documents");
        if (mode != null) {
            // The clipboard text is read as Mongo shell JSON.
            controller.importDocumentsFromClipboard(connection, dbName, collName, text, this, ExportFormat.JSON_MONGO_SHELL, mode);
        }
    }

    public void importFromCollection() {
        String[] source = askCollection("Import Documents", "Source collection (database.collection):");
        // Each step follows only a completed one: no source means no mode question, no mode means
        // no new connection, and a failed connection stops with its error shown.
        DocumentInsertionMode mode = (source == null) ? null : askInsertionMode("Import Documents");
        // The importer closes its source connection when done.
        Connection sourceConnection = (mode == null) ? null : connectAgain("Import Documents");
        if (sourceConnection != null) {
            controller.importDocumentsFromCollection(connection, dbName, collName, this, sourceConnection, source[0], source[1],
                    mode, app.getConnectionManager());
        }
    }

    public void validateJsonFile() {
        String file = askFile("Validate JSON", SWT.OPEN);
        if (file != null) {
            controller.validateJsonFile(file, this);
        }
    }

    public void validateJsonText() {
        String json = ask("Validate JSON", "Document (JSON):", "{\n}", true);
        if (json == null) {
            return;
        }
        try {
            // validateJson throws for text that does not parse, so the success message is reached
            // only for valid JSON.
            controller.validateJson(json);
            showInfoMessage("Validate JSON", "The document is valid JSON.");
        } catch (JsonParseException ex) {
            // Reports the offset in the text as well as the line and column.
            showErrorMessage("Validate JSON", String.format("%s at position %d (line %d, column %d)",
                    ex.getMessage(), ex.getErrPos(), ex.getLine(), ex.getColumn()));
        }
    }
}
