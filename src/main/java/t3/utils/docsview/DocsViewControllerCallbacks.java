package t3.utils.docsview;

import t3.utils.QueryResult;
import t3.utils.document.Document;
import t3.utils.document.DocumentList;
import t3.utils.document.Field;
import t3.utils.syncview.SyncViewContainer;

/**
 * What a documents view offers its controller: the controller reports results, changes and errors
 * through these calls. All calls but {@link #asyncExecOnUiThread(Runnable)} arrive on the UI thread.
 */
public interface DocsViewControllerCallbacks extends AsyncUiExecutor {
    /**
     * How a field of the model was changed.
     */
    enum FieldChangeType {
        FIELD_RENAMED,
        KEY_ADDED,
        FIELD_REMOVED,
        ELEMENT_ADDED,
        ELEMENT_REMOVED
    }

    /**
     * Callbacks posted to the UI thread check this first, because a view closed in the meantime
     * must not be touched.
     */
    boolean isDisposed();

    void showErrorMessage(String title, String message);

    void showInfoMessage(String title, String message);

    /** Ends the busy state of the view. */
    void operationDone();

    /** Ends the busy state of the view and shows a summary. */
    void operationDone(String title, String message);

    void operationFailed(String title, String message);

    void fieldValueUpdated(Field field);

    /**
     * The old value is passed so that the view can show the field as it was before the failed
     * edit.
     */
    void fieldValueUpdateFailed(Field field, Object oldValue, String message);

    /**
     * The old name is passed so that the view can show the field as it was before the failed
     * rename.
     */
    void fieldNameUpdateFailed(Field field, String oldName, String message);

    void fieldChanged(Field field, FieldChangeType changeType);

    /** Removes the field from the model and the view. */
    void removeField(Field field);

    /** Replaces a shown document with its fresh copy. */
    void documentRefreshed(Document oldDocument, Document freshDocument);

    /** Reads one shown document again. */
    void refreshDocument(Document document);

    /** Runs the current query again. */
    void refresh();

    /** @return the next running number of the documents' names "(n) {_id : …}" */
    int incLastDocIndex();

    /** @return the documents shown */
    DocumentList getContainer();

    /** Shows the documents again after the container changed, selecting the given one. */
    void docsContainerChanged(Document focusOrNull);

    void showResult(QueryResult result, boolean displayDocsCount);

    void updateStatus(String message, int statusLineIndex);

    SyncViewContainer getSyncViewContainer();
}
