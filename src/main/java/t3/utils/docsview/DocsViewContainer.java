/*
 * Holds the DocumentList of one documents view and shows it in a DocsView, with a navigation bar
 * that a subclass builds and two status lines. A subclass calls createDocsView, which builds the
 * DocsView in tree mode and then the status bar, and must assign docsViewController before
 * cancelling or copying. The controller reports back through the callback methods: showResult
 * replaces the list, docsContainerChanged and documentRefreshed show it again, and the field
 * callbacks refresh the view or undo a failed edit in the model. Dialogs, status updates and UI
 * runnables are skipped once the composite is disposed.
 */
package t3.utils.docsview;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.QueryResult;
import t3.utils.StringHelpers;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.DocumentList;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.properties.AppProperties;
import t3.utils.syncview.SyncViewContainer;

/**
 * Base of the documents views: a navigation bar that a subclass builds, a {@link DocsView}, and a
 * status line. It takes the results, changes and errors its controller reports.
 */
public abstract class DocsViewContainer extends Composite implements DocsViewControllerCallbacks {
    protected BackgroundOperationController backgroundOperationController;
    /**
     * Not assigned in this class; cancelTask and the copy methods throw NullPointerException until
     * a subclass sets it.
     */
    protected DocsViewController docsViewController;
    protected DocsView docsView;
    protected DBValueConverter valueConverter;
    /**
     * Forwards focus gained in either viewer to gotOverallFocus.
     */
    protected FocusAdapter focusAdapter;

    protected Composite toolBar;
    protected Button btnNext;
    protected Label lblLimit;
    protected Text txtLimit;
    protected int lastLimit = 50;
    protected Composite toolBarSpace;
    protected Image iconBlank16x16, iconCopy16x16, iconCopyMultiple16x16, iconPaste16x16, iconFind16x16;

    private Button btnTree;
    private Button btnTable;
    /**
     * Empty until createBottomStatusBar runs, so status messages sent earlier are dropped, not
     * kept.
     */
    private Label[] statusLines = new Label[0];
    /**
     * The documents shown by the view; showResult replaces the whole list.
     */
    private DocumentList container = new DocumentList();
    /**
     * A running count that showResult resets to the list size and incLastDocIndex advances.
     */
    private int lastDocIndex;

    public DocsViewContainer(Composite parent, int style, DBValueConverter valueConverter) {
        super(parent, style);
        this.valueConverter = valueConverter;
        focusAdapter = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                gotOverallFocus();
            }
        };
    }

    /**
     * Builds the bar above the documents, with the buttons the view needs.
     */
    protected abstract void createNavigationBar(Composite owner, boolean isVisible);

    /**
     * Adds the items the selection allows to the popup menu of the documents.
     */
    protected abstract Menu fillPopupMenu(Menu menu, DocsView.MenuItemStates states);

    /**
     * Stops the view's running task.
     */
    protected void cancelTask() {
        // The status line changes only when the controller reports that a task was cancelled.
        if (docsViewController.cancelTask(this)) {
            updateStatus("Query cancelled", 0);
        }
    }

    /**
     * Writes a value edited in place.
     */
    public abstract void updateFieldValue(Field field, FieldType newType, Object newValue);

    /**
     * Called when the selection of the documents changed.
     */
    public abstract void selectionChanged();

    /**
     * Runs the view's query with the current paging; a view without a query does nothing.
     */
    public void startQueryDocs() {
    }

    /**
     * Called when one of the view's controls got the focus.
     */
    public void gotOverallFocus() {
    }

    public DocsView getDocsView() {
        return docsView;
    }

    /**
     * Builds the documents view below the navigation bar, in tree mode, and the status line.
     *
     * @param cellEditorProvider the editors of the values, null for a read-only view
     */
    protected void createDocsView(CellEditorProvider cellEditorProvider, DocsTableViewComparator comparator) {
        // The container passes itself, so the view reports selection, menus and edits back to this
        // object.
        docsView = new DocsView(this, this, valueConverter, cellEditorProvider, comparator);
        docsView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Multi-select is always on, which makes the copy-multiple menu state reachable.
        docsView.init(true, AppProperties.CollectionView.TREE);
        docsView.registerFocusListener(focusAdapter);
        // Keeps the Tree and Table toggles, if they exist yet, in step with the mode.
        setViewSelection(AppProperties.CollectionView.TREE);
        // Created after the documents view, so the status bar comes after it among this
        // composite's children.
        createBottomStatusBar();
    }

    protected Button createButton(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, e -> action.run());
        return button;
    }

    /**
     * Adds the tree and table toggles to the navigation bar.
     */
    protected void createViewOptions() {
        // Requires toolBarSpace, which the subclass's navigation bar has to create first.
        Composite options = new Composite(toolBarSpace, SWT.NONE);
        options.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
        options.setLayout(new GridLayout(2, true));
        btnTree = new Button(options, SWT.RADIO);
        btnTree.setText("Tree");
        btnTree.addListener(SWT.Selection, e -> setViewSelection(AppProperties.CollectionView.TREE));
        btnTable = new Button(options, SWT.RADIO);
        btnTable.setText("Table");
        btnTable.addListener(SWT.Selection, e -> setViewSelection(AppProperties.CollectionView.TABLE));
    }

    public void setViewSelection(AppProperties.CollectionView view) {
        // Views without the toggles never call createViewOptions, so only the mode is set then.
        if (btnTree != null) {
            btnTree.setSelection(view == AppProperties.CollectionView.TREE);
            btnTable.setSelection(view == AppProperties.CollectionView.TABLE);
        }
        docsView.setViewMode(view);
    }

    /**
     * Hands the popup menu of the documents to {@link #fillPopupMenu}; the menus are built by the
     * {@link DocsView}, so nothing is left to do here.
     */
    protected void addPopupHandler() {
    }

    /**
     * Adds two status lines below the documents.
     */
    protected void createBottomStatusBar() {
        Composite bar = new Composite(this, SWT.NONE);
        bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        bar.setLayout(new GridLayout(2, false));
        // Index 0 holds the document count and cancel messages; only it stretches across the
        // width.
        statusLines = new Label[] { new Label(bar, SWT.NONE), new Label(bar, SWT.NONE) };
        statusLines[0].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    public String getStatus(int statusLineIndex) {
        return statusLines[statusLineIndex].getText();
    }

    @Override
    public void updateStatus(String message, int statusLineIndex) {
        // Indexes outside the status lines are ignored, so a view without a status bar takes these
        // calls without failing.
        if (!isDisposed() && statusLineIndex < statusLines.length) {
            statusLines[statusLineIndex].setText(message);
            // The parent is laid out again so that a longer text is not cut off at the old label
            // size.
            statusLines[statusLineIndex].getParent().layout();
        }
    }

    protected void copySelectionToClipboard(boolean valueOnly) {
        List<Field> selected = docsView.getSelectedFields();
        // One selected item is copied alone, with valueOnly deciding between value and whole
        // field; several go through the multi-item copy; none copies nothing.
        if (selected.size() == 1) {
            copyToClipboard(docsViewController.copySelectedFieldToClipboard(this, selected.get(0), valueOnly));
        } else if (!selected.isEmpty()) {
            copyToClipboard(docsViewController.copyMultipleItemsToClipboard(this, selected));
        }
    }

    protected void copyDocumentsToClipboard() {
        // The selection is first reduced to its documents by the controller.
        List<Field> documents = new java.util.ArrayList<>(docsViewController.extractSelectedDocuments(docsView.getSelectedFields()));
        if (!documents.isEmpty()) {
            copyToClipboard(docsViewController.copyMultipleItemsToClipboard(this, documents));
        }
    }

    private void copyToClipboard(String text) {
        // A null text from the controller leaves the clipboard untouched.
        if (text == null) {
            return;
        }
        Clipboard clipboard = new Clipboard(getDisplay());
        clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
        // An SWT Clipboard holds system resources, so it is disposed right after the text is set.
        clipboard.dispose();
    }

    @Override
    public void asyncExecOnUiThread(Runnable runnable) {
        // The runnable runs later on the UI thread, or never if the view is already disposed.
        if (!isDisposed()) {
            getDisplay().asyncExec(runnable);
        }
    }

    @Override
    public void showErrorMessage(String title, String message) {
        if (!isDisposed()) {
            MessageDialog.openError(getShell(), title, message);
        }
    }

    @Override
    public void showInfoMessage(String title, String message) {
        if (!isDisposed()) {
            MessageDialog.openInformation(getShell(), title, message);
        }
    }

    @Override
    public void operationDone() {
    }

    @Override
    public void operationDone(String title, String message) {
        // Success with a message is shown as an information dialog.
        showInfoMessage(title, message);
    }

    @Override
    public void operationFailed(String title, String message) {
        showErrorMessage(title, message);
    }

    @Override
    public void fieldValueUpdated(Field field) {
        if (!isDisposed()) {
            docsView.refresh(field);
        }
    }

    @Override
    public void fieldValueUpdateFailed(Field field, Object oldValue, String message) {
        // The old value is put back into the model before the refresh, so the view shows what is
        // stored again.
        field.setValue(oldValue);
        fieldValueUpdated(field);
        showErrorMessage("Failed to update value", message);
    }

    @Override
    public void fieldNameUpdateFailed(Field field, String oldName, String message) {
        // The old name is restored in the model, then the field is shown again like a failed value
        // update.
        field.setName(oldName);
        fieldValueUpdated(field);
        showErrorMessage("Failed to rename field", message);
    }

    @Override
    public void fieldChanged(Field field, FieldChangeType changeType) {
        if (!isDisposed()) {
            // The parent is refreshed because an added or removed field changes its parent's
            // children.
            docsView.refresh(field.getParent());
        }
    }

    @Override
    public void removeField(Field field) {
        Field parent = field.getParent();
        // An array element's name is parsed as its index, so a non-numeric name throws
        // NumberFormatException; a parent that is neither array nor object removes nothing, though
        // the refresh still runs.
        if (parent instanceof ArrayField) {
            ((ArrayField) parent).removeElement(Integer.parseInt(field.getName()));
            ((ArrayField) parent).renumerateElements();
        } else if (parent instanceof ObjectField) {
            ((ObjectField) parent).removeField(field);
        }
        // Refreshes the parent, whose child list changed.
        fieldValueUpdated(parent);
    }

    @Override
    public void documentRefreshed(Document oldDocument, Document freshDocument) {
        List<Document> documents = container.getDocuments();
        // A document that is no longer in the list is ignored.
        int index = documents.indexOf(oldDocument);
        if (index >= 0) {
            // The fresh document keeps the old one's name and its place in the list.
            freshDocument.setName(oldDocument.getName());
            documents.set(index, freshDocument);
            docsContainerChanged(freshDocument);
        }
    }

    /**
     * Reads one document again; a view without a query cannot.
     */
    @Override
    public void refreshDocument(Document document) {
    }

    @Override
    public void refresh() {
        // Reruns the query, which does nothing unless a subclass overrides startQueryDocs.
        startQueryDocs();
    }

    @Override
    public int incLastDocIndex() {
        // Pre-increment: with 50 documents after showResult, the next call returns 51.
        return ++lastDocIndex;
    }

    @Override
    public DocumentList getContainer() {
        return container;
    }

    @Override
    public void docsContainerChanged(Document focusOrNull) {
        if (isDisposed()) {
            return;
        }
        // Redisplays the whole list, which rebuilds the table columns and drops any table sort.
        docsView.setDocuments(container);
        updateStatus(StringHelpers.pluralise(container.size() + " document", container.size()), 0);
        if (focusOrNull != null) {
            // The focused document is selected and revealed in the tree, even when the table is
            // the shown mode.
            docsView.getDocsTreeView().getTreeViewer().setSelection(new org.eclipse.jface.viewers.StructuredSelection(focusOrNull), true);
        }
    }

    @Override
    public void showResult(QueryResult result, boolean displayDocsCount) {
        // A null result leaves the current documents on screen.
        if (isDisposed() || result == null) {
            return;
        }
        container = result.getDocsContainer();
        // Restarts the running count at the number of loaded documents.
        lastDocIndex = container.size();
        docsView.setDocuments(container);
        // Without displayDocsCount the status line keeps its earlier text.
        if (displayDocsCount) {
            updateStatus(StringHelpers.pluralise(container.size() + " document", container.size()), 0);
        }
    }

    @Override
    public SyncViewContainer getSyncViewContainer() {
        // Returns null, as this base class has no sync view container.
        return null;
    }
}
