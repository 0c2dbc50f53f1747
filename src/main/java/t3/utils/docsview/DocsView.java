/*
 * Shows one DocumentList in two modes, a TreeViewer of fields and a TableViewer with one row per
 * document, stacked so that only the mode chosen by setViewMode is visible. The constructor only
 * stores its collaborators; init must run before any other method, because the viewers are null
 * until then. Both viewers send selection changes and popup-menu filling to the DocsViewContainer,
 * and tree edits go to the container's updateFieldValue. setDocuments feeds the same list to both
 * viewers and rebuilds the table columns from the keys. Clicking a table header puts a new
 * SortInfo into the shared comparator and re-sorts.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

import t3.utils.DBValueConverter;
import t3.utils.docsview.DocsTableViewComparator.ColumnType;
import t3.utils.docsview.DocsTableViewComparator.SortInfo;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.DocumentList;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;
import t3.utils.properties.AppProperties;

/**
 * Shows documents as a tree of their fields (key, value, type) or as a table with one row per
 * document and one column per top-level key. Values are edited in place through the cell editors
 * of a {@link CellEditorProvider}, when one is given.
 */
public class DocsView extends Composite {
    /**
     * Which items of the popup menu the current selection allows.
     */
    public static class MenuItemStates {
        /** One value is selected. */
        public boolean mnCollectionCopyValue;
        /** Several items are selected. */
        public boolean mnCollectionCopyMultiple;
    }

    /**
     * The tree mode of the view.
     */
    public static class DocsTreeView {
        private final TreeViewer treeViewer;

        DocsTreeView(TreeViewer treeViewer) {
            this.treeViewer = treeViewer;
        }

        public TreeViewer getTreeViewer() {
            return treeViewer;
        }
    }

    /**
     * Receives selection changes, popup-menu filling and edited values from both viewers.
     */
    private final DocsViewContainer container;
    private final DBValueConverter converter;
    /**
     * When null, init attaches no editing support, so the view is read-only.
     */
    private final CellEditorProvider cellEditorProvider;
    /**
     * Shared by every table column; sortTable replaces its SortInfo on each header click.
     */
    private final DocsTableViewComparator comparator;
    private final StackLayout stackLayout = new StackLayout();
    /**
     * Null until init runs, so registerFocusListener, setViewMode and setDocuments throw
     * NullPointerException if called before it.
     */
    private DocsTreeView docsTreeView;
    private TableViewer tableViewer;
    /**
     * init overwrites this default with its initView argument.
     */
    private AppProperties.CollectionView viewMode = AppProperties.CollectionView.TREE;

    /**
     * @param cellEditorProvider the editors of the values, null for a read-only view
     * @param comparator sorts the table's rows by a clicked column
     */
    public DocsView(Composite parent, DocsViewContainer container, DBValueConverter converter,
            CellEditorProvider cellEditorProvider, DocsTableViewComparator comparator) {
        // Only the stack layout is set here; the viewers are built in init, once the caller
        // chooses the selection style.
        super(parent, SWT.NONE);
        this.container = container;
        this.converter = converter;
        this.cellEditorProvider = cellEditorProvider;
        this.comparator = comparator;
        setLayout(stackLayout);
    }

    /**
     * Builds the tree and the table and shows the given mode.
     *
     * @param isMultiSelect whether several items can be selected at once
     */
    public void init(boolean isMultiSelect, AppProperties.CollectionView initView) {
        // Both viewers use the same style, so the multi-select choice holds in both modes.
        int style = SWT.BORDER | SWT.FULL_SELECTION | (isMultiSelect ? SWT.MULTI : SWT.SINGLE);
        TreeViewer treeViewer = new TreeViewer(this, style);
        treeViewer.getTree().setHeaderVisible(true);
        treeViewer.getTree().setLinesVisible(true);
        // The provider casts the input to DocumentList, so the tree's input must always be the
        // whole list, not a plain collection.
        treeViewer.setContentProvider(new FieldsContentProvider());
        createTreeColumn(treeViewer, "Key", 250, Field::getName);
        // The value column is kept so that editing support can be attached to this column alone.
        TreeViewerColumn valueColumn = createTreeColumn(treeViewer, "Value", 350, this::valueText);
        createTreeColumn(treeViewer, "Type", 120, field -> field.getType().toString());
        // Only the tree's value column is ever editable; the table gets no editing support.
        if (cellEditorProvider != null) {
            valueColumn.setEditingSupport(new ValueEditingSupport(treeViewer));
        }
        docsTreeView = new DocsTreeView(treeViewer);

        tableViewer = new TableViewer(this, style);
        tableViewer.getTable().setHeaderVisible(true);
        tableViewer.getTable().setLinesVisible(true);
        // ArrayContentProvider makes each Document of the list given in setDocuments one row.
        tableViewer.setContentProvider(ArrayContentProvider.getInstance());

        // Each viewer gets its own menu and its own listeners, so the menu and the container's
        // selectionChanged work in both modes.
        for (ColumnViewer viewer : new ColumnViewer[] { treeViewer, tableViewer }) {
            Control control = viewer.getControl();
            viewer.addSelectionChangedListener(e -> container.selectionChanged());
            Menu menu = new Menu(control);
            // The menu is rebuilt on every SWT.Show, just before it appears, so its items follow
            // the selection at that moment.
            menu.addListener(SWT.Show, e -> fillMenu(menu));
            control.setMenu(menu);
        }
        // Runs last because setViewMode reads both viewers' controls.
        setViewMode(initView);
    }

    private TreeViewerColumn createTreeColumn(TreeViewer viewer, String title, int width,
            java.util.function.Function<Field, String> text) {
        TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Tree elements are documents and fields, and both are cast to Field here and in
                // the content provider.
                return text.apply((Field) element);
            }
        });
        return column;
    }

    /**
     * Containers show only their child count; for example, an ObjectField with 3 children shows "{
     * 3 fields }" and an ArrayField with 2 shows "[ 2 elements ]". Every other field goes through
     * the converter.
     */
    private String valueText(Field field) {
        if (field instanceof ObjectField) {
            return "{ " + field.getNumChildren() + " fields }";
        }
        if (field instanceof ArrayField) {
            return "[ " + field.getNumChildren() + " elements ]";
        }
        return converter.convertToDisplayString(field);
    }

    private void fillMenu(Menu menu) {
        // Items from the last showing are disposed first, or each showing would add a second copy.
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        List<Field> selected = getSelectedFields();
        MenuItemStates states = new MenuItemStates();
        // The flags depend only on the selection size: 0 selected gives both false, 1 enables copy
        // value, 3 enables copy multiple.
        states.mnCollectionCopyValue = selected.size() == 1;
        states.mnCollectionCopyMultiple = selected.size() > 1;
        // The Menu the container returns is not used; the container adds its items directly to the
        // menu.
        container.fillPopupMenu(menu, states);
    }

    public void registerFocusListener(FocusListener listener) {
        // Both viewers get the listener, so focus in either mode counts.
        docsTreeView.getTreeViewer().getControl().addFocusListener(listener);
        tableViewer.getControl().addFocusListener(listener);
    }

    public DocsTreeView getDocsTreeView() {
        return docsTreeView;
    }

    public TableViewer getTableViewer() {
        return tableViewer;
    }

    public AppProperties.CollectionView getViewMode() {
        return viewMode;
    }

    public void setViewMode(AppProperties.CollectionView viewMode) {
        this.viewMode = viewMode;
        // Any mode other than TABLE shows the tree.
        stackLayout.topControl = (viewMode == AppProperties.CollectionView.TABLE)
                ? tableViewer.getControl() : docsTreeView.getTreeViewer().getControl();
        // The StackLayout applies a new topControl only when laid out again.
        layout();
    }

    /**
     * Shows the given documents in both modes, in their given order; the table gets a column for every top-level key.
     */
    public void setDocuments(DocumentList documents) {
        // The tree takes the whole list and finds the documents through
        // FieldsContentProvider.getElements.
        docsTreeView.getTreeViewer().setInput(documents);
        // Removing the comparator drops a sort from an earlier column, so the new rows appear in
        // list order.
        tableViewer.setComparator(null);
        Table table = tableViewer.getTable();
        // Old columns are disposed because the new documents may have other keys.
        for (TableColumn column : table.getColumns()) {
            column.dispose();
        }
        // The LinkedHashSet keeps first-seen order and drops repeats: documents {_id, a} and {_id,
        // b, a} give the columns _id, a, b.
        Set<String> keys = new LinkedHashSet<>();
        for (Document document : documents.getDocuments()) {
            for (Field field : document.getFields()) {
                keys.add(field.getName());
            }
        }
        for (String key : keys) {
            createTableColumn(key);
        }
        // Set after the columns exist, so every row is labelled with the full column set.
        tableViewer.setInput(documents.getDocuments());
    }

    private void createTableColumn(String key) {
        TableViewerColumn column = new TableViewerColumn(tableViewer, SWT.NONE);
        column.getColumn().setText(key);
        column.getColumn().setWidth(150);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                Field field = ((Document) element).getField(key);
                // A document that lacks the column's key shows an empty cell instead of failing.
                return (field == null) ? "" : valueText(field);
            }
        });
        // Each header click calls sortTable with the clicked column.
        column.getColumn().addListener(SWT.Selection, e -> sortTable(column.getColumn()));
    }

    /**
     * Sorts the table's rows by the column, ascending ({@code SWT.DOWN}) first, the other way round on a second click.
     */
    public void sortTable(TableColumn column) {
        Table table = tableViewer.getTable();
        SortInfo sortInfo = new SortInfo();
        sortInfo.colName = column.getText();
        // Only a column titled "_id" is sorted as the id field; every other table column is a
        // named top-level field, so the field path is empty.
        sortInfo.columnType = "_id".equals(sortInfo.colName) ? ColumnType.ID_FIELD : ColumnType.NAMED_FIELD;
        sortInfo.fieldPath = Collections.emptyList();
        // The direction flips only on a repeat click: the first click on a column gives SWT.DOWN,
        // a second gives SWT.UP, a third SWT.DOWN again, and a click on any other column starts
        // again at SWT.DOWN.
        sortInfo.direction = (table.getSortColumn() == column && table.getSortDirection() == SWT.DOWN) ? SWT.UP : SWT.DOWN;
        comparator.setSortInfo(sortInfo);
        table.setSortColumn(column);
        table.setSortDirection(sortInfo.direction);
        // The viewer re-sorts only when its comparator changes, so it is cleared first; re-setting
        // the same comparator then sorts again with the new SortInfo.
        tableViewer.setComparator(null);
        tableViewer.setComparator(comparator);
    }

    /**
     * Shows the changed field (or the whole view for null) again.
     */
    public void refresh(Field field) {
        // A document or null refreshes the whole tree; any other field refreshes only that element
        // and its subtree.
        if (field == null || field instanceof Document) {
            docsTreeView.getTreeViewer().refresh();
        } else {
            docsTreeView.getTreeViewer().refresh(field);
        }
        // The table is always refreshed whole, because a changed field can sit in any row's cells.
        tableViewer.refresh();
    }

    /**
     * @return the selected documents and fields of the shown mode
     */
    public List<Field> getSelectedFields() {
        // Only the visible viewer's selection counts; in table mode the elements are whole
        // documents.
        ColumnViewer viewer = (viewMode == AppProperties.CollectionView.TABLE) ? tableViewer : docsTreeView.getTreeViewer();
        List<Field> fields = new ArrayList<>();
        for (Object element : ((IStructuredSelection) viewer.getSelection()).toList()) {
            fields.add((Field) element);
        }
        return fields;
    }

    /**
     * Walks documents, objects and arrays down to their fields.
     */
    private class FieldsContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object input) {
            // The roots of the tree are the documents, in list order.
            return ((DocumentList) input).getDocuments().toArray();
        }

        @Override
        public Object[] getChildren(Object element) {
            if (element instanceof ObjectField) {
                return ((ObjectField) element).getFields().toArray();
            }
            if (element instanceof ArrayField) {
                return ((ArrayField) element).getElements().toArray();
            }
            // Leaf fields have no children.
            return new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            return ((Field) element).getParent();
        }

        @Override
        public boolean hasChildren(Object element) {
            // Uses the child count, so an empty object or array shows no expander.
            return ((Field) element).getNumChildren() > 0;
        }
    }

    /**
     * Edits a value with the cell editor of its type; the container writes the new value.
     */
    private class ValueEditingSupport extends EditingSupport {
        ValueEditingSupport(TreeViewer viewer) {
            super(viewer);
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            // The editor depends on the field's type and is created with the tree as its parent.
            return cellEditorProvider.createCellEditor(((Field) element).getType(), docsTreeView.getTreeViewer().getTree());
        }

        @Override
        protected boolean canEdit(Object element) {
            // Objects and arrays show only a summary in the value column, so only leaf values can
            // be edited.
            return !(element instanceof ObjectField || element instanceof ArrayField);
        }

        @Override
        protected Object getValue(Object element) {
            return ((Field) element).getValue();
        }

        @Override
        protected void setValue(Object element, Object value) {
            Field field = (Field) element;
            // The new value is not written here; the container applies it and reports the result
            // through its callbacks.
            container.updateFieldValue(field, field.getType(), value);
        }
    }
}
