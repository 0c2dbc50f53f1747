/*
 * Fetches at most one document with findOne using the query and projection, converts it to a
 * Document named by its position and _id, passes it to the apply hook and reports the outcome
 * through the callbacks. The result is fixed at from 0 and limit 1, with a total count of 0 or 1.
 * Socket errors and IllegalStateException are reported to queryFailed as connection errors, other
 * exceptions as plain failures, and an interrupt leads to queryAborted. dispose runs in finally
 * and can still turn the outcome into a failure.
 */
package t3.utils.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.MongoInterruptedException;
import com.mongodb.MongoSocketException;

import org.pmw.tinylog.Logger;

import t3.utils.document.Document;

/**
 * Retrieves only the first document matching query.
 * No sort is applied.
 */
public class OneDocumentRetriever extends DocumentRetriever {

  /**
   * Passes a null sort to the superclass, which also records from and limit as 0 in the result.
   */
  public OneDocumentRetriever(MongoClient client, String serverDescription, String dbName, String collName, BasicDBObject query, BasicDBObject projection, Callbacks callbacks ) {
    super( client, serverDescription, dbName, collName, query, projection, null, callbacks );
  }

  @Override
  public void run() {
    MongoConverter mongoConverter = new MongoConverter();

    hasStarted = true;
    hasFinished = false;
    progressCount = 0;

    boolean interrupted = false;
    // countFrom keeps its default of 0 on this path, so a found document is named "(1) {_id :
    // ...}".
    int docCount = countFrom;
    String[] refErrMsg = new String[ 1 ];

    try {
      result.setFrom( 0 );
      result.setLimit( 1 );

      DB db = client.getDB( dbName );
      DBCollection collection = db.getCollection( collName );

      // Null here means no match; the run still completes normally with an empty result.
      DBObject rawDbObj = collection.findOne( query, projection );

      if ( rawDbObj == null ) {
        result.setTotalCount( 0L );
      } else {
        result.setTotalCount( 1L );

        docCount++;

        final Document document;

        document = MongoConverter.convertToDocument(rawDbObj, "");

        result.addDocument( document );
        document.setName( "(" + docCount + ") {_id : " + mongoConverter.convertToDisplayString( document.getIdField() ) + "}" );

        // A false return from the hook fails the query with the message it put in refErrMsg[0].
        if ( !apply( document, rawDbObj, refErrMsg ) ) {
          callbacks.queryFailed( result, refErrMsg[ 0 ], false );
          return;
        }

        result.documentProcessed();
      }

      // Intermediate progress
      progressCount++;
    } catch ( MongoSocketException ex ) {
      String errMsg = "[" + result.getDatabase() + "." + result.getCollection() + "@" + result.getServerDescription() + "] Connection error!" + "\n" + ex.getMessage();

      callbacks.queryFailed( result, errMsg, true );
      return;
    } catch ( MongoInterruptedException ex ) {
      // Only this exception leads to queryAborted; unlike the superclass loop, the flag set by
      // cancel() is not checked.
      interrupted = true;
    } catch ( MongoException ex ) {
      String errMsg = "[" + result.getDatabase() + "." + result.getCollection() + "@" + result.getServerDescription() + "] Database error!" + "\n" + ex.getMessage();

      callbacks.queryFailed( result, errMsg, false );
      return;
    } catch ( IllegalStateException ex ) {
      String errMsg = "[" + result.getDatabase() + "." + result.getCollection() + "@" + result.getServerDescription() + "] : " + "Connection was closed!";

      callbacks.queryFailed( result, errMsg, true );
      return;
    } catch ( Exception ex ) {
      String errMsg = "[" + result.getDatabase() + "." + result.getCollection() + "@" + result.getServerDescription() + "] : " + "An error occurred while retrieving documents!";

      callbacks.queryFailed( result, errMsg, false );
      return;
    } finally {
      Logger.debug( "OneDocumentRetriever finished" );

      hasFinished = true;

      if ( !dispose( refErrMsg ) ) {
        callbacks.queryFailed( result, refErrMsg[ 0 ], false );
        return;
      }
    }

    if ( interrupted ) {
      callbacks.queryAborted( result );
      return;
    }

    callbacks.queryCompleted( result );
  }
}
