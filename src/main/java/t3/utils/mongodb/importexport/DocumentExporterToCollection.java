package t3.utils.mongodb.importexport;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.MongoSocketException;
import com.mongodb.WriteConcern;

import org.bson.types.ObjectId;
import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.Document;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.mongodb.DocumentRetriever;

/**
 * Class for exporting - i.e. copying - Documents from some 
 * collection into another MongoDB collection.
 * 
 * We use the abstract DocumentRetriever to retrieve the documents. 
 * The class intercepts the retrieved Documents and writes them 
 * (in raw MongoDB format) into the MongoDB target collection.     
 */

public class DocumentExporterToCollection extends DocumentRetriever {

    /**
     * The connection for transferring the documents to. This connection 
     * might be cached or it might be a one-time-connection that should
     * be closed at the end of the export (see closeTargetConnection). 
     */
    protected Connection targetConnection;

    /**
     * The name of the target database. targetDbName has to be a valid 
     * database (i. e. not null or empty).
     */
    protected String targetDbName;

    /**
     * The name of the target collection. targetCollName has to be a valid 
     * collection (i. e. not null or empty).
     */
    protected String targetCollName;

    /**
     * Defines what has to be done with each Document during export. 
     */
    protected DocumentInsertionMode documentInsertionMode;

    /**
     * The ConnectionManager instance used for closing the target 
     * connection.
     */
    protected ConnectionManager connectionManager;
    
    /**
     * The target database object.
     */
    protected DB targetDB = null;
    
    /**
     * The target collection object.
     */
    protected DBCollection targetCollection = null;

    /**
     * The client of the target connection.
     */
    protected MongoClient targetClient;
    
    /**
     * True if targetConnection is a one-time-connection that has to be 
     * closed at the end of the export. 
     */
    protected boolean closeTargetConnection;

    /**
     * Constructs a DocumentExporterToCollection instance.
     * @param sourceClient The MongoClient of the source collection.
     * @param sourceServerDescription Alias of the source server.
     * @param sourceDbName The database from which the documents will 
     *                        be selected.
     * @param sourceCollName The name of the collection from
     *                          which the documents will be selected.
     * @param query The query to apply for retrieving documents. Can be 
     *                 null or empty, in which case every Document in the
     *                 collection will be retrieved.
     * @param projection The projection to apply for retrieving documents. 
     *                   The parameter may be null to not use a projection.
     * @param sort The sort specification to use. Can be null.
     * @param skip The number of Documents to skip initially before 
     *                starting with result set. Nonpositive values result 
     *                in no Documents being skipped.
     * @param limit The maximum number of Documents to selected. 
     *                 Nonpositive values result in all Documents being 
     *                 selected.
     * @param targetConnection The connection to use for the target 
     *                         collection.
     * @param targetDbName The name of the target database.
     * @param targetCollName The name of the target collection.
     * @param closeTargetConnection True if targetConnection should be 
     *                              closed after export. 
     * @param documentInsertionMode Controls if new Document IDs have 
     *                              to be generated.
     * @param callbacks Callbacks object for interacting with the caller 
     *                  and updating the UI when exporting.
     * @param connectionManager The ConnectionManager instance used for 
     *                          closing the target connection.
     */
    public DocumentExporterToCollection( 
            MongoClient sourceClient,
            String sourceServerDescription,
            String sourceDbName,
            String sourceCollName,
            BasicDBObject query, 
            BasicDBObject projection, 
            BasicDBObject sort,
            int skip, 
            int limit,
            Connection targetConnection,
            String targetDbName,
            String targetCollName,
            boolean closeTargetConnection,
            DocumentInsertionMode documentInsertionMode,
            DocumentRetriever.Callbacks callbacks,
            ConnectionManager connectionManager ) {
        // A countFrom of 0 is passed because documents are written out here instead of
        // being collected for display.
        super( sourceClient,
               sourceServerDescription,
               sourceDbName,
               sourceCollName, 
               query, projection, sort, skip, limit,
               /* countFrom */ 0,
               callbacks );
        this.targetConnection = targetConnection;
        this.targetDbName = targetDbName;
        this.targetCollName = targetCollName;
        this.closeTargetConnection = closeTargetConnection;
        this.documentInsertionMode = documentInsertionMode;
        this.connectionManager = connectionManager;
        
        // Do not generate a result set and keep the raw source objects:
        //
        isGenerateResultSet = false; 
        // Keeps the raw DBObject from the source so it is written unchanged, preserving MongoDB
        // types.
        isConvertSourceDBObject = false;
     }

    /**
     * Export Documents into target collection. 
     */
    @Override
    public void run( ) {

        // Connect to target collection:
        //
        if( !connectToTarget( ) ) return;
        
        // Requests the collection count, used by the retriever for progress reporting.
        isDetermineCollectionCount = true;

        super.run( );
    }

    /**
     * Connects to target Mongo collection.
     * @return True if connection succeeded. 
     */
    protected boolean connectToTarget( ) {

        try {
            targetClient = (MongoClient) targetConnection.getClient( );
            targetDB = targetClient.getDB( targetDbName );
            targetCollection = targetDB.getCollection( targetCollName );
            onCollectionConnected( );
            return true;
        } catch( MongoSocketException ex ) {

            String errMsg = "Connection error to target database!\n" +
                             ex.getMessage( );
            callbacks.queryFailed( result, errMsg, /* connectionError */ true );
            // Closes a one-time connection after failure; dispose(null) is safe here because this
            // override never writes into refErrMsg.
            dispose( null );
            return false;
            
        } catch( MongoException ex ) {

            String errMsg = "Target database error!\n" +
                             ex.getMessage( );
            callbacks.queryFailed( result, errMsg, /* connectionError */ false );
            dispose( null );
            return false;
            
        } catch( IllegalStateException ex ) {
            
            String errMsg = "Connection to target database was closed!";
            // Unlike the other branches, no dispose is attempted, since the connection is already
            // closed.
            callbacks.queryFailed( result, errMsg, /* connectionError */ true );
            return false;
            
        } catch( Exception ex ) {

            String errMsg = "An error occurred while connecting to target database";
            Logger.error( ex, errMsg );
            callbacks.queryFailed( result, errMsg, /* connectionError */ false );
            dispose( null );
            return false;
            
        }

    } // connectToTarget

    /**
     * Only the drop-existing mode changes the collection before the transfer; the other modes
     * leave it as it is.
     */
    protected void onCollectionConnected( ) {

        if( documentInsertionMode == DocumentInsertionMode.DROP_EXISTING_COLLECTION ) {
            targetCollection.drop( );
        }
    }
    
    /**
     * Save Document into target collection. 
     * @param document The Document to export into target collection.
     * @param rawDbObj The Document's DBObject object in "raw" 
     *                 MongoDB representation.
     * @param refErrMsg A String array reference to store an error message
     *                  in if the such occurred.
     * @return True if successful otherwise an error message has been stored
     */
    @Override
    protected boolean apply( 
            Document document, DBObject rawDbObj, String[] refErrMsg ) {
        
        String errMsg = "";
        
        try {
            
            if( documentInsertionMode == DocumentInsertionMode.ALWAYS_INSERT_WITH_NEW_ID ) {
                
                // In this mode every document is inserted with a fresh ID, so existing target
                // documents are never overwritten.
                rawDbObj.put( "_id", new ObjectId() ); // always use new ID
                
            } else if( documentInsertionMode != DocumentInsertionMode.OVERWRITE_EXISTING
                       && rawDbObj.containsField( "_id" ) ) {
                
                Object _id = rawDbObj.get( "_id" );
                
                // Null ID, simply ignore:
                //
                if( _id == null ) {
                    // A document whose _id is present but null is skipped, not written, and counts
                    // as success.
                    result.documentSkipped( );
                    return true;
                }
                
                // Check for existing ID. If yes, behavior depends on 
                //  documentInsertionMode:
                //
                DBObject existing = targetCollection.findOne( _id );
                
                if( existing != null ) {
                    if( documentInsertionMode == DocumentInsertionMode.ABORT ) {
                        refErrMsg[ 0 ] = 
                                "The target collection already "
                                +"contains object with _id:\n" +
                                _id.toString();
                        // Returning false with a message aborts the export at the first existing
                        // _id.
                        return false;
                        
                    } else if( documentInsertionMode == DocumentInsertionMode.SKIP ) {
                        result.documentSkipped( );
                        return true;
                    } else { // any other mode: insert with new ID
                        // Other modes keep both documents: the copy gets a new ID instead of
                        // replacing the existing one.
                        rawDbObj.put( "_id", new ObjectId() ); // new ID
                    }
                }
                
            } else if( !rawDbObj.containsField( "_id" ) ) {
                
                // Without an ID the upsert below would filter on a null _id and write every such
                // document over the same target document, so each gets a new ID:
                //
                rawDbObj.put( "_id", new ObjectId() );
            }
            
            // Copy partial objects into a regular BasicDBObject before writing:
            //
            if( rawDbObj.isPartialObject() && rawDbObj instanceof BasicDBObject ) {
                rawDbObj = new BasicDBObject((BasicDBObject) rawDbObj);
            }

            // Write document to target database now:
            //
            targetCollection.update(
                new BasicDBObject( "_id", rawDbObj.get( "_id" ) ),
                rawDbObj, 
                /* upsert */ true, 
                /* multi */ false,
                WriteConcern.ACKNOWLEDGED );
        } catch( MongoSocketException ex ) {

            errMsg = "Connection error to target database!\n" +
                     ex.getMessage( );
            
        } catch( MongoException ex ) {

            errMsg = "Target database error!\n" +
                  ex.getMessage( );
            
        } catch( IllegalStateException ex ) {
            
            errMsg = "Connection to target database was closed!";
            
        } catch( Exception ex ) {

            errMsg = "An error occurred while writing to target database:\n" +
                  ex.getMessage( );
            
        }
        
        // Exceptions are turned into a message for the caller instead of being thrown, so the
        // retriever decides how to react.
        if( !errMsg.isEmpty() ) {
            refErrMsg[0] = errMsg;
            return false;
        }

        return true;
    }
    
    /**
     * Cleanup after export finished.
     * @param refErrMsg Reference to error message if disposal failed.
     * @return Always true.
     */
    @Override
    protected boolean dispose( String[] refErrMsg ) {
        
        if( closeTargetConnection ) {
            
            connectionManager.closeConnection( targetConnection );
            
        }
        
        return true;
        
    }

} // class DocumentExporterToCollection
