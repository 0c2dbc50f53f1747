package t3.utils.mongodb.dcs;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.WriteConcern;

import java.util.List;

import t3.utils.connman.Connection;
import t3.utils.docsview.DocsViewControllerWorker;
import t3.utils.mongodb.commanddispatcher.UpdateCommand;
import t3.utils.syncview.SyncLocation;
import t3.utils.syncview.SyncPair;

/**
 * Class for synchronizing Documents between two collections. 
 */

public class DocumentsSynchronizer extends UpdateCommand 
                                   implements DocsViewControllerWorker {

    /**
     * The pairs of document IDs used for synchronizing the documents. 
     */
    private final List<SyncPair> docPairs;
    
    /**
     * List of IDs of documents that exist in target but should be 
     * removed. 
     */
    private final List<Object> removeDocs;
    
    /**
     * Specifies where data should be synchronized from
     */
    private final SyncLocation syncSource;
    
    /**
     * If true synchronized documents will retain their target ID.
     * If false they will get the source ID.
     */
    private final boolean isRetainDocId;
    
    /**
     * The Connection to the source server. 
     */
    private final Connection fromConnection;

    /**
     * Name of the source database.
     */
    private final String fromDatabaseName;

    /**
     * Name of the source collection from which the documents will be 
     * retrieved. 
     */
    private final String fromCollectionName;
    
    /**
     * The Connection to the target server. 
     */
    private final Connection toConnection;
    
    /**
     * Name of the target database.
     */
    private final String toDatabaseName;

    /**
     * Name of the target collection into which the documents will be 
     * written. 
     */
    private final String toCollectionName;

    /**
     * True after calling run.
     */
    private volatile boolean hasStarted = false;
    
    /**
     * True once run has ended, whether it completed or failed.
     */
    private volatile boolean isFinished = false;
    
    /**
     * The synchronization is cancelled if this is set to true.
     */
    private volatile boolean isCancelled = false;
    
    /**
     * Generalized target for monitoring progress.
     */
    private volatile long progressTarget = 0;

    /**
     * Number of source documents without target ID whose _id already 
     * exists in the target collection and which were therefore skipped.
     */
    private int numIdClashes = 0;        

    /**
     * The number of documents that have been synchronized so far.
     */
    private int numSyncedDocs = 0;
    
    /**
     * The number of documents that have been removed so far.
     */
    private int numRemovedDocs = 0;

    /**
     * Constructs a new DocumentsSynchronizer. 
     * @param docPairs The pairs of document IDs used for synchronizing 
     *                 the documents. 
     * @param removeDocIds IDs of documents that exist in target but 
     *                     should be removed. 
     * @param syncSource Specifies where data should be synchronized from.
     * @param isRetainDocId True if synchronized documents should retain
     *                      their target ID. False if they should get 
     *                      the source ID.
     * @param fromConnection The Connection to the source server.
     * @param fromDatabaseName Name of the source database.
     * @param fromCollectionName Name of the source collection.
     * @param toConnection The Connection to the target server.
     * @param toDatabaseName Name of the target database.
     * @param toCollectionName Name of the target collection.
     */
    public DocumentsSynchronizer( 
                        List<SyncPair> docPairs,
                        List<Object> removeDocIds,
                        SyncLocation syncSource,
                        boolean isRetainDocId,
                        Connection fromConnection,
                        String fromDatabaseName,
                        String fromCollectionName,
                        Connection toConnection,
                        String toDatabaseName,
                        String toCollectionName ) {
        this.docPairs = docPairs;
        this.removeDocs = removeDocIds;
        this.syncSource = syncSource;
        this.isRetainDocId = isRetainDocId;
        this.fromConnection = fromConnection;
        this.fromDatabaseName = fromDatabaseName;
        this.fromCollectionName = fromCollectionName;
        this.toConnection = toConnection;
        this.toDatabaseName = toDatabaseName;
        this.toCollectionName = toCollectionName;
        
        // docPairs must not be null; removeDocIds may be. Example: 10 pairs and 3 removals give a
        // target of 13.
        progressTarget = docPairs.size();
        if( removeDocIds != null ) {
            progressTarget += removeDocIds.size();
        }
    }

    /**
     * From DocsViewControllerWorker interface.
     * @return True after calling run.
     */
    @Override
    public boolean hasStarted( ) {
        return hasStarted;
    }

    /**
     * From DocsViewControllerWorker interface.
     * @return True after run has ended.
     */
    @Override
    public boolean hasFinished( ) {
        return isFinished;
    }

    /**
     * From DocsViewControllerWorker interface.
     * Attempts to cancel the synchronization of the documents.
     */
    @Override
    public void cancel( ) {
        isCancelled = true;
    }
    
    /**
    * From DocsViewControllerWorker interface.
    * Get target value for monitoring progress.
    * @return The target value to monitor progress for.
    */
   @Override
   public long getProgressTarget( ) {
       return progressTarget;
   }
   
   /**
    * Get the current count value for monitoring progress. 
    * @return The progress count. When equal to progress target then 
    *         process has completed.
    */
   @Override
   public long getProgressCount( ) {
       return numSyncedDocs 
            + numRemovedDocs;
   }
    
    /**
     * Returns the number of source documents without target ID whose 
     * _id already exists in the target collection and which were 
     * therefore skipped.
     * @return The number of such ID clashes.
     */
    public int getNumIdClashes( ) {
        return numIdClashes;
    }

    
    @Override
    public void run( ) {
        
        // The flags and counters are reset so the same instance can be run again; cancel() before
        // run() has no effect because isCancelled is cleared here.
        hasStarted = true;
        isFinished = false;
        isCancelled = false;
        
        numIdClashes     = 0;        
        numSyncedDocs   = 0;        
        numRemovedDocs   = 0;        
        numDocsChanged   = 0;

        try {
            MongoClient sourceClient = (MongoClient) fromConnection.getClient();
            DB sourceDb = sourceClient.getDB( fromDatabaseName );
            DBCollection sourceColl = sourceDb.getCollection( fromCollectionName );
            
            MongoClient targetClient = (MongoClient) toConnection.getClient();
            DB targetDb = targetClient.getDB( toDatabaseName );
            DBCollection targetColl = targetDb.getCollection( toCollectionName );
            
            for( SyncPair docPair : docPairs ) {
                // Cancellation is checked between pairs; the removal loop below checks it too, so
                // nothing is removed after a cancel.
                if( isCancelled ) break;

                // Set source and target 'vector':
                //
                Object srcId, trgId;
                // For SOURCE the left ID is copied onto the right side; any other location
                // reverses the direction.
                if( syncSource == SyncLocation.SOURCE ) {
                    srcId = docPair.leftDocId;
                    trgId = docPair.rightDocId;
                } else {
                    srcId = docPair.rightDocId;
                    trgId = docPair.leftDocId;
                }
                
                // Counted before the skips below, so pairs without a source ID or with a missing
                // source document still advance progress, letting count reach the target.
                numSyncedDocs++;
                
                if( srcId == null ) continue; // nothing to sync

                // Get source document:
                //
                DBObject obj = sourceColl.findOne( srcId );
                
                if( obj == null ) continue; // source document not found, do nothing
                
                // Save source document to target:
                //
                if( trgId == null ) {
                    
                    // Copy document into target unless its _id already exists there:
                    //
                    if( targetColl.findOne( srcId ) != null ) {
                        // Clashes are counted but leave succeeded unset and numDocsChanged
                        // unchanged.
                        numIdClashes++;
                        continue;
                    } else {
                        targetColl.insert( obj, WriteConcern.ACKNOWLEDGED );
                        numDocsChanged++;

                        // Both sides now hold the same ID, so the pair reflects the state after
                        // copying.
                        docPair.rightDocId = srcId;
                        docPair.leftDocId  = srcId;
                        docPair.succeeded = true;
                    }

                } else { // there is a target document in any case 
                    if( isRetainDocId || srcId.equals( trgId ) ) {
                        
                        // Save as trg-Id (with equal IDs the target is replaced in place):
                        //
                        obj.put( "_id", trgId );
                        targetColl.update( 
                            new BasicDBObject( "_id", trgId ), 
                            obj, 
                            /* upsert */ true, 
                            /* multi */ false,
                            WriteConcern.ACKNOWLEDGED );
                        docPair.succeeded = true;
                        numDocsChanged++;
                    } else {
                        
                        // Insert with source _id and then delete the old target document:
                        //
                        // Inserting first means a failed insert (e.g. the source _id already
                        // exists in the target) throws before the target document is removed.
                        targetColl.insert(
                                        obj, 
                                        WriteConcern.ACKNOWLEDGED );
                        targetColl.remove( 
                                        new BasicDBObject( "_id", trgId ),
                                        WriteConcern.ACKNOWLEDGED );
                        numDocsChanged++;

                        docPair.rightDocId = srcId;
                        docPair.leftDocId  = srcId;
                        docPair.succeeded = true;
                    }
                }

            } // for( SyncPair docPair : docPairs )

            // Remove documents:
            //
            if( removeDocs != null ) {
                for( Object removeDocId : removeDocs ) {
                    if( isCancelled ) break;

                    // Counted before removal, so a failing remove still advances progress by one
                    // before the exception propagates.
                    numRemovedDocs++;
                    targetColl.remove( 
                        new BasicDBObject( "_id", removeDocId ), 
                        WriteConcern.ACKNOWLEDGED );
                }
            }

        } catch( Exception ex ) {
            
           throw ex;
            
        } finally {
            
            // Set on both success and failure so hasFinished() lets a monitor stop waiting.
            isFinished = true;
            
        }
        
    }

    
    
    public int getNumSyncedDocs( ) {
        return numSyncedDocs;
    }
    
    public int getNumRemovedDocs( ) {
        return numRemovedDocs;
    }

} // class DocumentsSynchronizer
