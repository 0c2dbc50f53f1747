package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of a replica set as discovered from one of them.
 */
public class DBReplicaSetDescription {

    /**
     * Starts empty and is filled by adding to the list that getMembers returns.
     */
    private final List<DBReplicaMemberDescription> members = new ArrayList<>();

    /**
     * @return the members; the list may be changed
     */
    public List<DBReplicaMemberDescription> getMembers() {
        return members;
    }
}
