/*
 * ConnectionManager whose connector is set to a new MongoDBConnector at construction.
 */
package t3.utils.connman.mongodb;

import t3.utils.connman.ConnectionManager;

public class ConnectionManagerMongo extends ConnectionManager {
    public ConnectionManagerMongo() {
        connector = new MongoDBConnector();
    }
}
