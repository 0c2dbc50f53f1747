package t3.utils.mongodb.dcs;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.syncview.SyncLocation;
import t3.utils.syncview.SyncPair;

public class DocumentsSynchronizerTest {
    @Test
    public void aCancelledSyncRemovesNothing() throws Exception {
        StandInServer server = StandInServer.start(0, null);
        MongoClient client = new MongoClient(StandInServer.HOST, server.getPort());
        try {
            DB db = client.getDB("db");
            db.getCollection("a").insert(new BasicDBObject("_id", 1).append("n", "new"));
            // Collection b holds an old version of _id 1 and an extra _id 2 that the sync would
            // remove.
            db.getCollection("b").insert(Arrays.asList(new BasicDBObject("_id", 1).append("n", "old"), new BasicDBObject("_id", 2)));
            ConnectionManager manager = new ConnectionManagerMongo();
            Connection connection = manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort()));
            SyncPair pair = new SyncPair();
            pair.leftDocId = 1;
            pair.rightDocId = 1;
            // A one-element array lets the anonymous list reach the synchronizer that is built
            // after it, since a local assigned later could not be captured.
            DocumentsSynchronizer[] synchronizer = new DocumentsSynchronizer[1];
            // Cancelled as the copying starts, as from the cancel button of a running sync.
            ArrayList<SyncPair> pairs = new ArrayList<SyncPair>(Collections.singletonList(pair)) {
                @Override
                public Iterator<SyncPair> iterator() {
                    // The cancel runs on the synchronizer's first pass over the pairs, before any
                    // copying is done.
                    synchronizer[0].cancel();
                    return super.iterator();
                }
            };
            // The list holds id 2 as the document to remove.
            synchronizer[0] = new DocumentsSynchronizer(pairs, Arrays.<Object>asList(2), SyncLocation.SOURCE, false,
                    connection, "db", "a", connection, "db", "b");
            synchronizer[0].run();
            // A count of 2 shows that document 2 was not removed.
            assertEquals(2, db.getCollection("b").count());
            assertEquals("old", db.getCollection("b").findOne(1).get("n"));
            assertEquals(0, synchronizer[0].getProgressCount());
        } finally {
            client.close();
            server.shutdown();
        }
    }
}
