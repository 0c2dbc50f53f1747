/*
 * Builds a compare view of two MongoDB collections, each shown by an inner Side that reads its
 * whole collection through the shared controller and calls markDifferences once its result
 * arrives. Marking waits until both sides are loaded, pairs documents by their raw _id value,
 * renames each document with its status and updates the summary label. Copy actions in a side's
 * popup menu hand pairs of _ids to the controller, with that Side as the callback container; Side
 * forwards the controller's callbacks to the outer view, which edits the in-memory document lists
 * and marks again. formerPartners carries the pairing from syncDocuments to
 * replacePartnerDocument.
 */
package t3.utils.docsview.mongodb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import com.mongodb.DBObject;

import t3.utils.QueryResult;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.syncview.SyncLocation;
import t3.utils.syncview.SyncPair;
import t3.utils.syncview.SyncViewContainer;

/**
 * Compares two collections side by side, the source on the left and the target on the right. The
 * documents of both are paired by _id, and each document's name tells whether its partner is the
 * same, different, or missing. The popup menu of each side copies documents, a field or array
 * elements to the other side, and deletes a document.
 */
public class CollectionSyncView extends Composite implements SyncViewContainer {
    /**
     * Shared by both sides: each Side uses it as its docs view controller, and all reads, copies
     * and deletes go through it.
     */
    private final DocsViewControllerMongo controller;
    private final Connection connection;
    /**
     * Turns a document's _id field into the raw value used as a map key, and into the text shown
     * in each document's name.
     */
    private final MongoConverter converter = new MongoConverter();
    private final Side source;
    private final Side target;
    /** The partners that the documents being copied had before, by the copied document's _id. */
    private final Map<Object, Object> formerPartners = new HashMap<>();

    /**
     * Both check boxes are read only when a copy starts, so toggling them affects the next copy
     * and not one already running.
     */
    Button btnRetainDocIds;
    Button btnRemoveDocs;
    Label lblSummary;

    public CollectionSyncView(Composite parent, CollectionViewerApp app, Connection connection,
            String sourceDbName, String sourceCollName, String targetDbName, String targetCollName) {
        super(parent, SWT.NONE);
        this.connection = connection;
        controller = app.getDocsViewController();
        setLayout(new GridLayout(1, false));

        Composite bar = new Composite(this, SWT.NONE);
        bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        bar.setLayout(new GridLayout(3, false));
        Button btnRefresh = new Button(bar, SWT.PUSH);
        btnRefresh.setText("Refresh");
        btnRefresh.addListener(SWT.Selection, e -> refresh());
        btnRetainDocIds = new Button(bar, SWT.CHECK);
        btnRetainDocIds.setText("Keep the receiving document's _id");
        btnRemoveDocs = new Button(bar, SWT.CHECK);
        btnRemoveDocs.setText("Remove the documents only on the receiving side");
        lblSummary = new Label(bar, SWT.NONE);
        lblSummary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        SashForm sash = new SashForm(this, SWT.HORIZONTAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        source = new Side(sash, app, SyncLocation.SOURCE, sourceDbName, sourceCollName);
        target = new Side(sash, app, SyncLocation.TARGET, targetDbName, targetCollName);
        // Runs last because refresh starts the queries of both sides, so source and target must
        // already exist.
        refresh();
    }

    /**
     * Any location other than SOURCE, including null, yields the target side.
     */
    Side getSide(SyncLocation location) {
        return (location == SyncLocation.SOURCE) ? source : target;
    }

    /**
     * Reads both collections again.
     */
    public void refresh() {
        // The label keeps this text until markDifferences runs after both queries have finished.
        lblSummary.setText("Reading…");
        source.startQueryDocs();
        target.startQueryDocs();
    }

    private Object idOf(Document document) {
        return document.getRawIdValue(converter);
    }

    /**
     * Marks every document as same, different or only on its side, and counts the marks.
     */
    private void markDifferences() {
        // Each side's showResult calls this, so the first of the two results returns here and the
        // second one does the marking; a disposed view is skipped because its results can arrive
        // after it closes.
        if (isDisposed() || !source.isLoaded || !target.isLoaded) {
            return;
        }
        // Both maps are rebuilt from the current document lists on every call, so edits made by
        // the callbacks below are taken into account.
        Map<Object, Document> sourceDocs = source.documentsById();
        Map<Object, Document> targetDocs = target.documentsById();
        int same = 0;
        int different = 0;
        for (Map.Entry<Object, Document> entry : sourceDocs.entrySet()) {
            Document partner = targetDocs.get(entry.getKey());
            String mark = "only in source";
            if (partner != null) {
                // Both documents are converted to DBObjects and compared with equals, so field
                // values decide the result, not the display names that this method rewrites.
                boolean isSame = MongoConverter.convertToDBObject(entry.getValue()).equals(MongoConverter.convertToDBObject(partner));
                mark = isSame ? "same" : "different";
                // The target partner gets the same mark as the source document; target documents
                // with no source partner are marked in the loop below.
                name(partner, mark);
                if (isSame) {
                    same++;
                } else {
                    different++;
                }
            }
            name(entry.getValue(), mark);
        }
        for (Map.Entry<Object, Document> entry : targetDocs.entrySet()) {
            if (!sourceDocs.containsKey(entry.getKey())) {
                name(entry.getValue(), "only in target");
            }
        }
        lblSummary.setText(String.format("%d same, %d different, %d only in source, %d only in target",
                same, different, sourceDocs.size() - same - different, targetDocs.size() - same - different));
        // The parent is laid out again because the summary text can be longer than the label's
        // previous size.
        lblSummary.getParent().layout();
        source.getDocsView().refresh(null);
        target.getDocsView().refresh(null);
    }

    private void name(Document document, String mark) {
        // The name shows the display form of _id followed by the mark, e.g. an _id of 7 marked
        // different gives {_id : 7}  [different].
        document.setName("{_id : " + converter.convertToDisplayString(document.getIdField()) + "}  [" + mark + "]");
    }

    /**
     * Copies the selected documents of a side to the other side. Each goes onto the document with
     * its _id; when one document is selected on each side, the one goes onto the other.
     */
    void syncDocuments(Side from) {
        Side to = getSide(from.location.getOppositeLocation());
        List<Document> documents = from.getSelectedDocuments();
        List<Document> chosen = to.getSelectedDocuments();
        // A chosen partner is used only when exactly one document is selected on each side;
        // otherwise each document pairs by its own _id.
        Document chosenPartner = (documents.size() == 1 && chosen.size() == 1) ? chosen.get(0) : null;
        Map<Object, Document> toDocs = to.documentsById();

        List<SyncPair> docPairs = new ArrayList<>();
        formerPartners.clear();
        for (Document document : documents) {
            Object id = idOf(document);
            // With a chosen partner its _id is used; otherwise the same _id if the receiving side
            // has it, else null, which means the document has no partner there.
            Object partnerId = (chosenPartner != null) ? idOf(chosenPartner) : (toDocs.containsKey(id) ? id : null);
            SyncPair pair = new SyncPair();
            // SyncPair is ordered left to right as source then target, so ids are swapped when
            // copying from the target.
            pair.leftDocId = (from == source) ? id : partnerId;
            pair.rightDocId = (from == source) ? partnerId : id;
            docPairs.add(pair);
            // Remembered so replacePartnerDocument can find the row the copy lands on; it is
            // cleared first so pairs from an earlier copy are not reused.
            formerPartners.put(id, partnerId);
        }
        List<Object> removeDocs = null;
        if (btnRemoveDocs.getSelection()) {
            removeDocs = new ArrayList<>();
            Map<Object, Document> fromDocs = from.documentsById();
            for (Object id : toDocs.keySet()) {
                // A receiving document is removed only if the sending side has no document with
                // its _id and no selected document is being copied onto it; e.g. target ids {1, 2,
                // 9} and source ids {1, 2} with source 1 copied onto target 9 remove nothing.
                if (!fromDocs.containsKey(id) && !formerPartners.containsValue(id)) {
                    removeDocs.add(id);
                }
            }
        }
        // The sending Side is passed as the callback container, so the controller's replies come
        // back through its forwarding methods.
        controller.syncDocumentsTo(docPairs, removeDocs, from.location, btnRetainDocIds.getSelection(),
                connection, from.dbName, from.collName, connection, to.dbName, to.collName, from, true, true);
    }

    /**
     * Copies the selected field, or the selected elements of an array, to the partner document.
     */
    void syncFields(Side from, List<Field> fields) {
        Side to = getSide(from.location.getOppositeLocation());
        // The partner's _id is the _id of the field's own document, since the copy menu is only
        // offered when the other side holds a document with that _id.
        Object partnerId = idOf(fields.get(0).getDocRoot());
        // Only the first field is checked: the menu offers array copying only when every selected
        // field is an array element.
        if (fields.get(0).isArrayElement()) {
            controller.syncArrayElementsTo(fields, to.location, partnerId,
                    connection, from.dbName, from.collName, connection, to.dbName, to.collName, from, true);
        } else {
            controller.syncFieldTo(fields.get(0), to.location, partnerId,
                    connection, from.dbName, from.collName, connection, to.dbName, to.collName, from, true);
        }
    }

    // ---- SyncViewContainer ----

    /**
     * Reads the partner of the field's document again, then marks the pair.
     */
    @Override
    public void refreshDifferenceForField(Field field) {
        Document document = field.getDocRoot();
        // The side is found by whether the source's list contains the document; if it does not,
        // the target is assumed.
        Side from = source.getContainer().getDocuments().contains(document) ? source : target;
        Side to = getSide(from.location.getOppositeLocation());
        Object id = idOf(document);
        // The callback may run after the view is closed, so the disposed check guards every change
        // to the list.
        controller.getDocument(connection, to.dbName, to.collName, to, id, found -> {
            if (!to.isDisposed()) {
                Document old = to.documentsById().get(id);
                // A missing result means the partner is gone from the database, so its row is
                // dropped; otherwise it is added or replaced.
                if (found.first == null) {
                    to.getContainer().removeDocument(old);
                } else if (old == null) {
                    to.getContainer().addDocument(found.first);
                } else {
                    // Replacing at the old index keeps the document in the same place in the list
                    // instead of moving it to the end.
                    to.getContainer().getDocuments().set(to.getContainer().getDocuments().indexOf(old), found.first);
                }
                to.docsContainerChanged(null);
                markDifferences();
            }
            return null;
        });
    }

    @Override
    public void refreshDifferenceForDocument(Object docId, SyncLocation location) {
        // docId and location are not needed because all marks are computed again from both whole
        // lists.
        markDifferences();
    }

    @Override
    public void removeDocument(Document document) {
        // The side is found by list membership, with the target assumed when the source does not
        // hold the document.
        Side side = source.getContainer().getDocuments().contains(document) ? source : target;
        side.getContainer().removeDocument(document);
        side.docsContainerChanged(null);
        markDifferences();
    }

    /**
     * Puts a copy of the document docId of the location, with the _id partnerDocId, in the place
     * of the partner it was copied onto, or adds it when it had none.
     */
    @Override
    public void replacePartnerDocument(Object docId, SyncLocation location, Object partnerDocId) {
        Side from = getSide(location);
        Side to = getSide(location.getOppositeLocation());
        // The copy is built from the sending document as it is in memory, with its _id replaced,
        // so the receiving list shows the result without reading the database again.
        DBObject copy = MongoConverter.convertToDBObject(from.documentsById().get(docId));
        copy.put("_id", partnerDocId);
        Document partner = MongoConverter.convertToDocument(copy, "");

        // The entry is removed so each pairing is used once; e.g. after source A was copied onto
        // target B, formerPartners maps A to B and the copy replaces B's row even if it now has
        // the _id A.
        Object formerPartnerId = formerPartners.containsKey(docId) ? formerPartners.remove(docId) : partnerDocId;
        Document old = to.documentsById().get(formerPartnerId);
        List<Document> documents = to.getContainer().getDocuments();
        // With no former partner found the copy is appended as a new row.
        if (old == null) {
            documents.add(partner);
        } else {
            documents.set(documents.indexOf(old), partner);
        }
        to.docsContainerChanged(null);
    }

    @Override
    public void removeRow(Object docId, SyncLocation location) {
        Side side = getSide(location);
        side.getContainer().removeDocument(side.documentsById().get(docId));
        side.docsContainerChanged(null);
        markDifferences();
    }

    /**
     * One collection of the comparison, read whole and sorted by _id.
     */
    class Side extends DocsViewContainer implements SyncViewContainer {
        /**
         * Tells which side of the pair this is and decides where the source/target label, pair ids
         * and opposite side come from.
         */
        final SyncLocation location;
        final String dbName;
        final String collName;
        /**
         * False while a query runs and true once its result is shown; markDifferences waits for
         * both sides.
         */
        boolean isLoaded;

        Side(Composite parent, CollectionViewerApp app, SyncLocation location, String dbName, String collName) {
            super(parent, SWT.NONE, app.createDBValueConverter());
            this.location = location;
            this.dbName = dbName;
            this.collName = collName;
            docsViewController = controller;
            backgroundOperationController = app.getBackgroundOperationController();
            setLayout(new GridLayout(1, false));
            createNavigationBar(this, true);
            createDocsView(null, app.createColComparator());
        }

        @Override
        protected void createNavigationBar(Composite owner, boolean isVisible) {
            toolBar = new Composite(owner, SWT.NONE);
            toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            toolBar.setLayout(new GridLayout(2, false));
            new Label(toolBar, SWT.NONE).setText((location == SyncLocation.SOURCE ? "Source: " : "Target: ") + dbName + "." + collName);
            toolBarSpace = new Composite(toolBar, SWT.NONE);
            toolBarSpace.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            toolBarSpace.setLayout(new GridLayout(1, false));
            createViewOptions();
        }

        @Override
        public void startQueryDocs() {
            isLoaded = false;
            try {
                // Reads the whole collection sorted by _id ascending; the result arrives later in
                // showResult.
                controller.retrieveDocuments(connection, dbName, collName, this, "", "", "{_id: 1}", 0, 0);
            } catch (JsonParseException ex) {
                showErrorMessage("Compare", ex.getMessage());
            }
        }

        @Override
        public void showResult(QueryResult result, boolean displayDocsCount) {
            super.showResult(result, displayDocsCount);
            // Set after the base class has shown the documents, so markDifferences sees the new
            // list.
            isLoaded = true;
            markDifferences();
        }

        /**
         * Both sides are read again: the marks compare them.
         */
        @Override
        public void refresh() {
            // A refresh on one side reloads both, because the marks need both lists current.
            CollectionSyncView.this.refresh();
        }

        Map<Object, Document> documentsById() {
            // A LinkedHashMap keeps list order; if two documents share an _id, the later one is
            // kept.
            Map<Object, Document> documents = new LinkedHashMap<>();
            for (Document document : getContainer().getDocuments()) {
                documents.put(idOf(document), document);
            }
            return documents;
        }

        List<Document> getSelectedDocuments() {
            List<Document> documents = new ArrayList<>();
            // Only whole documents count; selected fields inside a document are skipped.
            for (Field field : docsView.getSelectedFields()) {
                if (field instanceof Document) {
                    documents.add((Document) field);
                }
            }
            return documents;
        }

        private void addItem(Menu menu, String text, Runnable action) {
            MenuItem item = new MenuItem(menu, SWT.PUSH);
            item.setText(text);
            item.addListener(SWT.Selection, e -> action.run());
        }

        @Override
        protected Menu fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
            String other = (location == SyncLocation.SOURCE) ? "Target" : "Source";
            List<Field> selected = docsView.getSelectedFields();
            List<Document> documents = getSelectedDocuments();
            if (!documents.isEmpty()) {
                addItem(menu, "Copy Documents to " + other, () -> syncDocuments(this));
            }
            // The document is the root of the first selected field; the delete action below also
            // uses it.
            Document document = selected.isEmpty() ? null : selected.get(0).getDocRoot();
            boolean hasPartner = document != null
                    && getSide(location.getOppositeLocation()).documentsById().containsKey(idOf(document));
            // Field copying is offered only when no whole document is selected and every selected
            // field belongs to the one document with a partner.
            if (hasPartner && documents.isEmpty() && selected.stream().allMatch(f -> f.getDocRoot() == document)) {
                // Several array elements may be copied together, but a non-array field only when
                // it is the sole selection.
                if (selected.stream().allMatch(Field::isArrayElement)) {
                    addItem(menu, "Copy Array Elements to Partner", () -> syncFields(this, selected));
                } else if (selected.size() == 1) {
                    addItem(menu, "Copy Field to Partner", () -> syncFields(this, selected));
                }
            }
            // Delete is offered when the menu state flag is set and the first selected item is a
            // whole document.
            if (states.mnCollectionCopyValue && selected.get(0) instanceof Document) {
                addItem(menu, "Delete Document", () -> {
                    // The user must confirm in a dialog before the controller is asked to delete.
                    if (MessageDialog.openQuestion(getShell(), "Delete Document", "Delete " + document.getName() + "?")) {
                        controller.deleteDocument(connection, dbName, collName, this, document);
                    }
                });
            }
            return menu;
        }

        @Override
        public void updateFieldValue(Field field, FieldType newType, Object newValue) {
        }

        @Override
        public void selectionChanged() {
        }

        @Override
        public SyncViewContainer getSyncViewContainer() {
            return CollectionSyncView.this;
        }

        // The controller also reaches the compare view through the side it was given.

        @Override
        public void refreshDifferenceForField(Field field) {
            CollectionSyncView.this.refreshDifferenceForField(field);
        }

        @Override
        public void refreshDifferenceForDocument(Object docId, SyncLocation location) {
            CollectionSyncView.this.refreshDifferenceForDocument(docId, location);
        }

        @Override
        public void removeDocument(Document document) {
            CollectionSyncView.this.removeDocument(document);
        }

        @Override
        public void replacePartnerDocument(Object docId, SyncLocation location, Object partnerDocId) {
            CollectionSyncView.this.replacePartnerDocument(docId, location, partnerDocId);
        }

        @Override
        public void removeRow(Object docId, SyncLocation location) {
            CollectionSyncView.this.removeRow(docId, location);
        }
    }
}
