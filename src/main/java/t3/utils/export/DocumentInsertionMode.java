package t3.utils.export;

/**
 * What an import or a copy does with a document whose _id the target collection already holds.
 */
public enum DocumentInsertionMode {
    /** Every document is inserted with a new _id. */
    ALWAYS_INSERT_WITH_NEW_ID,
    /** The existing document is overwritten. */
    OVERWRITE_EXISTING,
    /** The document is left out. */
    SKIP,
    /** The operation stops with an error. */
    ABORT,
    /** The target collection is dropped before the import. */
    DROP_EXISTING_COLLECTION
}
