package t3.utils.syncview;

import t3.utils.document.Document;
import t3.utils.document.Field;

/**
 * A view that shows two collections side by side and marks the differences of their documents.
 */
public interface SyncViewContainer {
    void refreshDifferenceForField(Field field);

    /**
     * A document is named by its id and its side.
     */
    void refreshDifferenceForDocument(Object docId, SyncLocation location);

    void removeDocument(Document document);

    /**
     * partnerDocId is the document on the opposite side to pair with docId.
     */
    void replacePartnerDocument(Object docId, SyncLocation location, Object partnerDocId);

    void removeRow(Object docId, SyncLocation location);
}
