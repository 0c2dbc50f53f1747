package t3.utils.userrolemanagement.containers;

/**
 * What a privilege applies to: the cluster, any resource, or a database and collection ("" for
 * all).
 */
public class Resource {

    private final boolean cluster;
    private final boolean anyResource;
    private final String database;
    private final String collection;

    private Resource(boolean cluster, boolean anyResource, String database, String collection) {
        this.cluster = cluster;
        this.anyResource = anyResource;
        this.database = database;
        this.collection = collection;
    }

    public static Resource CreateClusterResource() {
        return new Resource(true, false, "", "");
    }

    public static Resource CreateAnyResourceResource() {
        return new Resource(false, true, "", "");
    }

    /**
     * @param database the database, "" for all
     * @param collection the collection, "" for all
     */
    public static Resource CreateResource(String database, String collection) {
        return new Resource(false, false, database, collection);
    }

    public boolean isCluster() {
        return cluster;
    }

    public boolean isAnyResource() {
        return anyResource;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }
}
