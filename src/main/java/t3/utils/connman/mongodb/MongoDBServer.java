package t3.utils.connman.mongodb;

/**
 * Holds a host and a port in private fields without accessors.
 */
public class MongoDBServer {
    private String host;
    private int port;
}
