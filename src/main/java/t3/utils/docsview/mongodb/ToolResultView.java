/*
 * Shows in a documents view the results a caller-supplied refresher produces, asking it again on
 * construction and whenever Refresh is pressed. The refresher receives the view itself, so it
 * decides what to load and how to show it. A caller may also set an operation killer, which adds a
 * menu item that passes the selected document to it.
 */
package t3.utils.docsview.mongodb;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;

/**
 * A read-only documents view of what a tool reports: statistics, server information, an explain
 * plan or the current operations. Refresh asks the tool again.
 */
public class ToolResultView extends DocsViewContainer {
    private final Consumer<ToolResultView> refresher;
    /**
     * Stays null until setOperationKiller is called; while null the popup menu has no kill item.
     */
    private BiConsumer<ToolResultView, Document> operationKiller;

    public ToolResultView(Composite parent, CollectionViewerApp app, Consumer<ToolResultView> refresher) {
        super(parent, SWT.NONE, app.createDBValueConverter());
        this.refresher = refresher;
        docsViewController = app.getDocsViewController();
        backgroundOperationController = app.getBackgroundOperationController();
        setLayout(new GridLayout(1, false));
        createNavigationBar(this, true);
        createDocsView(null, app.createColComparator());
        // Called last so the refresher gets a view whose toolbar and docs view already exist.
        refresh();
    }

    /**
     * Adds "Kill Operation" to the popup menu of a document.
     */
    public void setOperationKiller(BiConsumer<ToolResultView, Document> operationKiller) {
        this.operationKiller = operationKiller;
    }

    @Override
    public void refresh() {
        // Nothing is loaded here; filling the view with results is left to the refresher.
        refresher.accept(this);
    }

    @Override
    protected void createNavigationBar(Composite owner, boolean isVisible) {
        toolBar = new Composite(owner, SWT.NONE);
        toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        toolBar.setLayout(new GridLayout(2, false));
        Button btnRefresh = new Button(toolBar, SWT.PUSH);
        btnRefresh.setText("Refresh");
        btnRefresh.addListener(SWT.Selection, e -> refresh());
        toolBarSpace = new Composite(toolBar, SWT.NONE);
        toolBarSpace.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        toolBarSpace.setLayout(new GridLayout(1, false));
        createViewOptions();
    }

    @Override
    protected Menu fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
        MenuItem copy = new MenuItem(menu, SWT.PUSH);
        copy.setText("Copy Documents");
        copy.addListener(SWT.Selection, e -> copyDocumentsToClipboard());
        // Kill is added only when a killer is set and the menu state flag is on.
        if (operationKiller != null && states.mnCollectionCopyValue) {
            MenuItem kill = new MenuItem(menu, SWT.PUSH);
            kill.setText("Kill Operation");
            // The root document of the first selected field is passed, so a field selected inside
            // an operation's document still names that operation.
            kill.addListener(SWT.Selection, e -> operationKiller.accept(this, docsView.getSelectedFields().get(0).getDocRoot()));
        }
        return menu;
    }

    @Override
    public void updateFieldValue(Field field, FieldType newType, Object newValue) {
    }

    @Override
    public void selectionChanged() {
    }
}
