/*
 * Scans the schema of one MongoDB collection in the background. A DocumentRetriever is created
 * with the client, the database and collection names, an {_id: -1} document and numDocs, and it is
 * started on a new thread. Whichever of its three callbacks ends the query passes the retrieved
 * documents to the inherited scan. The schema document is then named "database.collection" and
 * handed to the caller's callback, with a flag set when the query was aborted or failed. The
 * thread and worker are kept in fields so cancel can stop a running scan.
 */
package t3.utils.mongodb.schemascanner;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.mongodb.DocumentRetriever;
import t3.utils.schemascanner.SchemaScanner;

public class SchemaScannerMongoDB
      extends SchemaScanner
//=================================================================================================
{
   /**
    * Thread running the current worker; replaced on each scan and used by cancel to interrupt it.
    */
   protected Thread task = null;
   protected DocumentRetriever worker = null;

   //------------------------------------------------------------------------------------------------
   @Override
   public void readAndScanDocuments(
      Connection connection,
      final String databaseName,
      final String collectionName,
      int numDocs,
      final boolean isIgnoreArrayElements,
      final Callback callback)
   //------------------------------------------------------------------------------------------------
   {
      // Reset before the retriever starts, so isDone stays false until one of the callbacks below
      // sets it.
      isDone = false;

      worker = new DocumentRetriever(
            (MongoClient) connection.getClient(),
            connection.getConnectionInfo().toShortString(),
            databaseName,
            collectionName,
            null,
            null,
            new BasicDBObject("_id", -1),
            0,
            numDocs,
            0,
            new DocumentRetriever.Callbacks()
      {
            // Each outcome reaches the same showResult, so aborted and failed queries still
            // produce a schema from whatever documents arrived, flagged as an error.
            public void queryCompleted(QueryResult result)
            {
               showResult(result, false);
            }
            public void queryAborted(QueryResult result)
            {
               showResult(result, true);
            }
            public void queryFailed(QueryResult result, String errMsg, boolean isBrokenConnection)
            {
               showResult(result, true);
            }
            private void showResult(QueryResult result, boolean errorOccurred)
            {
               // isDone is set before scanning, so it is already true while scan and the caller's
               // callback run.
               isDone = true;
               // isIgnoreArrayElements is passed straight through to the inherited scan.
               Document schemaDoc = scan(result.getDocsContainer().getDocuments(), isIgnoreArrayElements);
               schemaDoc.setName(databaseName + "." + collectionName);
               callback.schemaScanDone(schemaDoc, errorOccurred);
            }
      });
      // readAndScanDocuments returns right after starting the thread; the result arrives only
      // through callback.
      task = new Thread(worker);
      task.start();
   }

   //------------------------------------------------------------------------------------------------
   @Override
   public void cancel()
   //------------------------------------------------------------------------------------------------
   {
      if (task != null)
      {
         // Any exception from interrupt is swallowed so the worker's own cancel still runs.
         try { task.interrupt(); }
         catch (Exception ex) {}
      }
      // Both fields stay set after cancel; a later scan replaces them.
      if (worker != null)
         worker.cancel();
   }
}
