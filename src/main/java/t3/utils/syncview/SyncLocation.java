package t3.utils.syncview;

/**
 * The side of a compare view a document is on.
 */
public enum SyncLocation {
    SOURCE,
    TARGET;

    /**
     * SOURCE and TARGET map to each other; applying it twice gives the original side.
     */
    public SyncLocation getOppositeLocation() {
        return (this == SOURCE) ? TARGET : SOURCE;
    }
}
