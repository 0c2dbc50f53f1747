/*
 * Builds a read-only documents view that starts a schema scan of one collection in its
 * constructor. When the scanner calls back, the view shows the single resulting schema document in
 * the tree view. The callback arrives on the scanner's thread and is moved to the UI thread before
 * any widget is touched. showSchema ignores it if the view was closed in the meantime. The Cancel
 * button and disposal both go through cancelTask, which cancels only while a scan runs. The popup
 * menu and field editing are turned off by overrides that add or do nothing.
 */
package t3.utils.mongodb.schemascanner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

import t3.utils.QueryResult;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.mongodb.QueryResultMongo;
import t3.utils.properties.AppProperties;
import t3.utils.schemascanner.SchemaScanner;

/**
 * Read-only documents view of the schema of a collection: scans its newest documents when opened
 * and shows the schema document. Cancel, or closing the view, stops the scan.
 */
public class SchemaScannerView
      extends DocsViewContainer
//=================================================================================================
{
   /**
    * One scanner per view; its isDone flag is what cancelTask checks before cancelling.
    */
   private final SchemaScanner scanner = new SchemaScannerMongoDB();
   private final String title;
   /**
    * Assigned in createNavigationBar, which the constructor calls before the scan starts, so
    * showSchema can always disable it.
    */
   private Button btnCancel;

   //------------------------------------------------------------------------------------------------
   public SchemaScannerView(
      Composite parent,
      CollectionViewerApp app,
      Connection connection,
      String databaseName,
      String collectionName,
      int numDocs,
      boolean isIgnoreArrayElements)
   //------------------------------------------------------------------------------------------------
   {
      super(parent, SWT.NONE, app.createDBValueConverter());
      // Example title: "shop.orders: newest 200 documents, array elements ignored".
      title = databaseName + "." + collectionName + ": newest " + numDocs + " documents"
            + (isIgnoreArrayElements ? ", array elements ignored" : "");
      docsViewController = app.getDocsViewController();
      setLayout(new GridLayout(1, false));
      // The overriding createNavigationBar reads title for its label, so title has to be assigned
      // before this call.
      createNavigationBar(this, true);
      docsView = new DocsView(this, this, valueConverter, null, app.createColComparator());
      docsView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      docsView.init(false, AppProperties.CollectionView.TREE);
      setViewSelection(AppProperties.CollectionView.TREE);
      createBottomStatusBar();
      // Closing the view cancels a scan that is still running, so the scanner stops reading for a
      // view that no longer exists.
      addListener(SWT.Dispose, e -> cancelTask());

      // This text stays until showSchema replaces it with the outcome of the scan.
      updateStatus("Scanning…", 0);
      // The callback comes on the scanner's thread.
      scanner.readAndScanDocuments(connection, databaseName, collectionName, numDocs, isIgnoreArrayElements,
            (schemaDoc, errorOccurred) -> asyncExecOnUiThread(() -> showSchema(schemaDoc, errorOccurred)));
   }

   //------------------------------------------------------------------------------------------------
   private void showSchema(Document schemaDoc, boolean errorOccurred)
   //------------------------------------------------------------------------------------------------
   {
      // The callback is queued asynchronously, so the view may have been disposed between the end
      // of the scan and this run; its widgets must not be used then.
      if (isDisposed())
         return;
      // Wraps the one schema document in a query result, so the ordinary result display can show
      // it like any other query.
      QueryResult result = new QueryResultMongo(null, null, null);
      result.addDocument(schemaDoc);
      showResult(result, false);
      // Opens the whole tree, so every field path and its types are visible without clicking.
      docsView.getDocsTreeView().getTreeViewer().expandAll();
      // The scan has ended at this point, so there is nothing left to cancel.
      btnCancel.setEnabled(false);
      // On success the count is the number of fields of the schema document, one per field path,
      // e.g. "12 field paths". After a cancel or failure, the view says the schema covers only the
      // documents read until then.
      updateStatus(errorOccurred ? "Scan stopped: schema of the documents read until then"
            : schemaDoc.getNumChildren() + " field paths", 0);
   }

   //------------------------------------------------------------------------------------------------
   @Override
   protected void createNavigationBar(Composite owner, boolean isVisible)
   //------------------------------------------------------------------------------------------------
   {
      toolBar = new Composite(owner, SWT.NONE);
      toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      // Three columns: the title label, the Cancel button, and a space that grows to take the view
      // options.
      toolBar.setLayout(new GridLayout(3, false));
      new Label(toolBar, SWT.NONE).setText(title);
      btnCancel = new Button(toolBar, SWT.PUSH);
      btnCancel.setText("Cancel");
      btnCancel.addListener(SWT.Selection, e -> cancelTask());
      toolBarSpace = new Composite(toolBar, SWT.NONE);
      toolBarSpace.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      toolBarSpace.setLayout(new GridLayout(1, false));
      createViewOptions();
   }

   //------------------------------------------------------------------------------------------------
   @Override
   protected Menu fillPopupMenu(Menu menu, DocsView.MenuItemStates states)
   //------------------------------------------------------------------------------------------------
   {
      // Returns the menu without adding items, since the view offers no actions on its documents.
      return menu;
   }

   //------------------------------------------------------------------------------------------------
   @Override
   protected void cancelTask()
   //------------------------------------------------------------------------------------------------
   {
      // Acts only while a scan runs, so a click on Cancel after the scan and the dispose listener
      // do nothing once the scan is done.
      if (!scanner.isDone())
         scanner.cancel();
   }

   //------------------------------------------------------------------------------------------------
   @Override
   public void updateFieldValue(Field field, FieldType newType, Object newValue)
   //------------------------------------------------------------------------------------------------
   {
   }

   //------------------------------------------------------------------------------------------------
   @Override
   public void selectionChanged()
   //------------------------------------------------------------------------------------------------
   {
   }
}
