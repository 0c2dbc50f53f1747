package t3.utils.docsview;

/**
 * Which documents an edit applies to.
 */
public enum MultiOption {
    /**
     * From the narrowest scope to the widest.
     */
    CURRENT_DOCUMENT,
    RESULT_SET,
    ALL_DOCUMENTS
}
