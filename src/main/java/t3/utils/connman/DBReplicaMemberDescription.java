package t3.utils.connman;

/**
 * One member of a replica set: its address, whether the user prefers to connect to it, and the
 * state it was last seen in.
 */
public class DBReplicaMemberDescription extends DBServerDescription {

    /**
     * The member's state as reported by the replica set.
     */
    public static class RecentState {
        public String replicaSetName = "";
        public boolean primary;
        public String stateStr = "";

        /**
         * Taken from the primary flag, not from stateStr; the two are set separately.
         */
        public boolean isPrimary() {
            return primary;
        }

        public boolean isSecondary() {
            // Exact, case-sensitive match, so a member may be neither primary nor secondary.
            return "SECONDARY".equals(stateStr);
        }
    }

    private boolean preferred;
    /**
     * Final: the state is filled in place, never replaced.
     */
    private final RecentState recentState = new RecentState();

    public DBReplicaMemberDescription() {
    }

    /**
     * Copies only host and port. The copy is not preferred and has an empty recent state.
     */
    public static DBReplicaMemberDescription fromDBServerDescription(DBServerDescription server) {
        DBReplicaMemberDescription member = new DBReplicaMemberDescription();
        member.setHost(server.getHost());
        member.setPort(server.getPort());
        return member;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    public RecentState getRecentState() {
        return recentState;
    }
}
