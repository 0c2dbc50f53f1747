package t3.utils.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.MongoInterruptedException;
import com.mongodb.MongoSocketException;

import org.pmw.tinylog.Logger;

import t3.utils.QueryResult;
import t3.utils.docsview.DocsViewControllerWorker;
import t3.utils.document.Document;

/**
 * Retrieves all documents matching query, sort and skip/limit parameters.
 */
public class DocumentRetriever implements Runnable, DocsViewControllerWorker {
  protected final MongoClient client;
  protected final String serverDescription;
  protected final String dbName;
  protected final String collName;
  protected final DBObject query;
  protected final DBObject projection;
  protected final DBObject sort;
  protected int from = 0;
  protected int limit = 0;
  protected int countFrom = 0;
  protected Callbacks callbacks;

  protected volatile long progressTarget = 0;
  protected volatile long progressCount = 0;

  protected DBCursor dbCursor = null;
  protected QueryResult result;
  protected volatile boolean hasStarted = false;
  protected volatile boolean hasFinished = false;

  /**
   * When 'true', retrieved documents are added to the QueryResult.
   */
  protected boolean isGenerateResultSet = true;

  /**
   * If set to 'true', each raw DBObject is converted into a Document.
   */
  protected boolean isConvertSourceDBObject= true;

  /**
   * If set to 'true', then the progress target is the total document count
   * of the query when no limit is set; otherwise, it is unbounded.
   *
   * Note: determining count might be a long operation.
   */
  protected boolean isDetermineCollectionCount = false;

  /**
   * Used to build the display names of retrieved documents.
   */
  protected MongoConverter mongoConverter = new MongoConverter();

  public interface Callbacks {
    void queryCompleted( QueryResult result );
    void queryAborted( QueryResult result );

    /**
     * @param result
     * @param errMsg
     * @param isConnectionError If 'true', then connection error occurred.
     */void queryFailed( QueryResult result, String errMsg, boolean isConnectionError );

    default void updateStatus( String statusMessage, int statusLineIndex ) {
      // Do nothing
    }
  }

  public DocumentRetriever( MongoClient client, String serverDescription, String dbName, String collName, BasicDBObject query, BasicDBObject projection, BasicDBObject sort, int from, int limit, int countFrom , Callbacks callbacks ) {
    this.client = client;

    this.serverDescription = serverDescription;
    this.dbName = dbName;
    this.collName = collName;
    this.query = query;
    this.projection = projection;
    this.sort = sort;
    this.from = from;
    this.limit = limit;
    this.countFrom = countFrom;
    this.callbacks = callbacks;

    this.result = new QueryResultMongo( query, projection, sort );

    result.setFrom( from );
    result.setLimit( limit );
    result.setDatabase( dbName );
    result.setCollection( collName);
    result.setServerDescription( serverDescription );
  }

  public DocumentRetriever( MongoClient client, String serverDescription, String dbName, String collName, DBCursor dbCursor, Callbacks callbacks ) {
    this.client = client;
    this.dbCursor = dbCursor;
    this.serverDescription = serverDescription;
    this.dbName = dbName;
    this.collName = collName;

    query = dbCursor.getQuery();
    projection = dbCursor.getKeysWanted();
    sort = null; // Not sure if DBCursor provides sort info...
    from = getSkip( dbCursor );
    limit = dbCursor.getLimit();
    countFrom = 0;
    this.callbacks = callbacks;

    this.result = new QueryResultMongo( query, projection, sort );

    result.setFrom( from );
    result.setLimit( limit );
    result.setDatabase( dbName );
    result.setCollection( collName);
    result.setServerDescription( serverDescription );
  }

  public DocumentRetriever( MongoClient client, String serverDescription, String dbName, String collName, BasicDBObject query, BasicDBObject projection, BasicDBObject sort, Callbacks callbacks ) {
    this.client = client;

    this.serverDescription = serverDescription;
    this.dbName = dbName;
    this.collName = collName;
    this.query = query;
    this.projection = projection;
    this.sort = sort;
    this.callbacks = callbacks;

    this.result = new QueryResultMongo( query, projection, sort );

    result.setFrom( 0 );
    result.setLimit( 0 );
    result.setDatabase( dbName );
    result.setCollection( collName );
    result.setServerDescription( serverDescription );
  }

  public void setCallbacks( Callbacks callbacks ) {
    this.callbacks = callbacks;
  }

  public QueryResult getResult() {
    return this.result;
  }


  @Override
  public void run() {
    boolean interrupted = false;
    int docCount = countFrom;
    String[] refErrMsg = new String[1];

    hasStarted = true;
    hasFinished = false;
    progressCount = 0;

    try {
      if ( dbCursor == null ) {
        DB db = client.getDB( dbName );
        DBCollection collection = db.getCollection( collName );

        dbCursor = collection.find( query, projection );

        // -1 means: take the last 'limit' documents
        if (from == -1) {
          // Take the last 'limit' documents, clamped at 0: count 100, limit 30 gives from 70;
          // count 10, limit 30 gives from 0.
          from = Math.max( dbCursor.count() - limit, 0 );
          // Display numbering starts after the skipped documents, so the first shown one is (from
          // + 1).
          docCount = from;
        }

        // The result keeps the resolved offset, not -1.
        result.setFrom( from );

        if ( from > 0 ) {
          dbCursor = dbCursor.skip( from );
        }

        // Both branches apply the same sort, so an empty or null sort reaches the cursor too.
        if ( ( sort instanceof BasicDBObject ) && ( ( BasicDBObject )sort ).size() > 0 ) {
          dbCursor = dbCursor.sort( sort );
        }
        else {
          dbCursor = dbCursor.sort( sort );
        }

        if ( limit > 0 ) {
          dbCursor = dbCursor.limit( limit );
          // With a limit the progress target is exact; without one it is the query count or
          // Integer.MAX_VALUE, which means unbounded.
          progressTarget = limit;
        } else {
          if ( isDetermineCollectionCount ) {
            progressTarget = dbCursor.count();
          } else {
            progressTarget = Integer.MAX_VALUE;
          }
        }
      } else {
        // A cursor passed in keeps its own skip, limit and sort, so the target is its limit, which
        // may be 0.
        progressTarget = limit;
      }

      while ( dbCursor.hasNext() ) {
        // Checked before each read, so cancel() or a thread interrupt stops the loop after the
        // current document and reports queryAborted.
        if ( Thread.currentThread().isInterrupted() || hasFinished ) {
          interrupted = true;
          break;
        }

        DBObject rawDbObj = dbCursor.next();
        docCount++;

        final Document document;
        if ( isConvertSourceDBObject ) {
          // The document is added to the result before it is named, so any listener on the result
          // sees it unnamed first.
          document = MongoConverter.convertToDocument( rawDbObj, "" );

          if ( isGenerateResultSet ) {
            result.addDocument( document );
          }
          document.setName( "(" + docCount + ") {_id : " + mongoConverter.convertToDisplayString( document.getIdField() ) + "}" );
        } else {
          document = null;
        }

        // Returning false ends the run with queryFailed; the finally block still closes the cursor
        // and calls dispose.
        if ( !apply( document, rawDbObj, refErrMsg ) ) {
          callbacks.queryFailed( result, refErrMsg[ 0 ], false );
          return;
        }

        result.documentProcessed();

        // Count of the last processed document
        progressCount++;
      }
    } catch ( MongoSocketException ex ) {
      String errMsg = "[" + result.getDatabase() + "." + result.getCollection() + "@" + result.getServerDescription() + "] Connection error!" + "\n" + ex.getMessage();

      callbacks.queryFailed( result, errMsg, true );
      return;
    } catch ( MongoInterruptedException ex ) {
      interrupted = true;
    } catch ( MongoException ex ) {
      String errMsg = "[" + result.getDatabase() + "." + result.getCollection() + "@" + result.getServerDescription() + "] Database error!" + "\n" + ex.getMessage();

      callbacks.queryFailed( result, errMsg, false );
      return;
    } catch ( IllegalStateException ex ) {
      String errMsg = "[" + result.getDatabase() + "." + result.getCollection() + "@" + result.getServerDescription() + "] : Connection was closed!";

      callbacks.queryFailed( result, errMsg, true );
      return;
    } catch ( Exception ex ) {
      String errMsg = "[" + result.getDatabase() + "." + result.getCollection() + "@" + result.getServerDescription() + "] : An error occurred while retrieving documents!" + "\n\n" + ex.getMessage();

      callbacks.queryFailed( result, errMsg, false );
      return;
    } finally {
      // Runs on every path, including failures, so the total holds the documents processed so far.
      // The cast truncates counts above Integer.MAX_VALUE.
      result.setTotalCount( ( int ) progressCount );

      Logger.debug( "DocumentRetriever finished" );

      // Set before dispose, so hasFinished() is already true while resources are being released.
      hasFinished = true;

      if ( dbCursor != null ) {
        try {
          dbCursor.close();
        } catch ( Exception ex ) {
          // Ignore errors on close
        }
      }

      // If dispose fails, queryFailed is reported even after a successful loop, and the return
      // skips queryCompleted and queryAborted. A failure earlier in the run reports queryFailed
      // twice.
      if ( !dispose( refErrMsg ) ) {
        callbacks.queryFailed( result, refErrMsg[ 0 ], false );
        return;
      }
    }

    // Only reached when no catch block returned, so queryAborted and completed() never follow
    // queryFailed.
    if ( interrupted ) {
      callbacks.queryAborted( result );
    } else {
      completed();
    }
  }

  /**
   * Override point for the success callback; runs after the cursor is closed and dispose has
   * succeeded.
   */
  protected void completed() {
    callbacks.queryCompleted( result );
  }

  /**
   * Override to apply any action on document.
   *
   * @param document Null if isConvertSourceDBObject is 'false'.
   * @param rawDbObj The raw document as read from the cursor.
   * @param refErrMsg
   *
   * @return 'true' to continue, 'false' to fail.
   */
  protected boolean apply( Document document, DBObject rawDbObj, String[] refErrMsg ) {
    return true;
  }

  /**
   * Invoked before finishing work.
   * Disposes resources such as links or file streams.
   *
   * @param refErrMsg
   * @return 'true' to return 'queryCompleted' or 'queryAborted' if everything is O.K.
   * Otherwise - return 'false' and 'queryFailed' will be invoked.
   */
  protected boolean dispose( String[] refErrMsg ) {
    return true;
  }

  public boolean hasStarted() {
    return hasStarted;
  }

  /**
   * The driver keeps a cursor's skip in a private field without a getter.
   */
  private static int getSkip( DBCursor dbCursor ) {
    try {
      java.lang.reflect.Field skip = DBCursor.class.getDeclaredField( "_skip" );
      skip.setAccessible( true );
      return skip.getInt( dbCursor );
    } catch ( ReflectiveOperationException ex ) {
      throw new IllegalStateException( ex );
    }
  }

  public boolean hasFinished() {
    return hasFinished;
  }

  /**
   * Only sets a flag; the running loop sees it before its next document.
   */
  public void cancel() {
    hasFinished = true;
  }

  public long getProgressTarget() {
    return progressTarget;
  }


  public long getProgressCount() {
    return progressCount;
  }
}
