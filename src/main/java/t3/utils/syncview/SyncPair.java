package t3.utils.syncview;

/**
 * The ids of a source document and its target partner, and whether copying between them succeeded.
 */
public class SyncPair {
    /**
     * Left is the source side, right the target side.
     */
    public Object leftDocId;
    public Object rightDocId;
    public boolean succeeded;
}
