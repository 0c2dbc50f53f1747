/*
 * Exports a collection of already-loaded documents into a target MongoDB collection on a
 * background thread, reusing the parent exporter's connection, apply, dispose and callback
 * machinery rather than running a source query. run connects to the target, then converts each
 * document to a DBObject and hands both forms to apply, advancing progress and result statistics
 * after each success. The loop stops early when the thread is interrupted or when hasFinished is
 * set from outside. Once connected, run ends with one callback from this file: queryFailed if
 * apply or dispose fails, queryAborted if the loop was stopped, otherwise queryCompleted.
 */
package t3.utils.mongodb.importexport;

import com.mongodb.DBObject;

import java.util.Collection;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.Document;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.mongodb.DocumentRetriever;
import t3.utils.mongodb.MongoConverter;

/**
 * Class which runs a "export to selected documents" into a MongoDB database in a background thread.
 */

public class SelectedDocumentsExporterToCollection extends DocumentExporterToCollection {
    protected Collection<Document> selectedDocuments;

    public SelectedDocumentsExporterToCollection(Collection<Document> selectedDocuments, Connection targetConnection, String targetDbName, String targetCollName, boolean closeTargetConnection, DocumentInsertionMode documentInsertionMode, DocumentRetriever.Callbacks callbacks, ConnectionManager connectionManager) {
        // Every source-side argument is empty, null or zero because the documents come from
        // selectedDocuments, not from a query on a source collection.
        super(null,
                /*srcNodeAlias*/"",
                /*srcDbName*/"",
                /*srcCollName*/"",
                /*query*/null,
                /*projection*/null,
                /*sort*/null,
                /*numberToSkip*/0,
                /*numberToReturn*/0,
                targetConnection,
                targetDbName,
                targetCollName,
                closeTargetConnection,
                documentInsertionMode,
                callbacks,
                connectionManager);
        this.selectedDocuments = selectedDocuments;
    }

    @Override
    public void run() {
        hasStarted = true;
        hasFinished = false;

        // If the target cannot be connected, the run only marks itself finished; no callback is
        // made here and nothing is counted.
        if (!connectToTarget())
        {
            hasFinished = true;
            return;
        }

        // The target is the selection size, e.g. 250 selected documents give a target of 250, and
        // progressCount climbs toward it by one per successful insert.
        progressTarget = selectedDocuments.size();
        String[] refErrMsg = new String[1]; // array so that we can get a reference from apply()
        boolean interrupted = false;

        for (Document doc : selectedDocuments) {
            // hasFinished doubles as a stop flag: if it is set while the loop runs, the loop
            // breaks and the run is reported as aborted, not completed.
            if (Thread.currentThread().isInterrupted() || hasFinished) {
                interrupted = true;
                break;
            }

            DBObject rawDbObj = MongoConverter.convertToDBObject(doc);

            // A failed insert stops the run at once; dispose() still releases the target
            // connection.
            if (!apply(doc, rawDbObj, refErrMsg)) {
                callbacks.queryFailed(result, refErrMsg[0], false);
                hasFinished = true;
                dispose(refErrMsg);
                return;
            }

            // Counters move only after a successful apply, so after a failure progressCount equals
            // the number of documents inserted so far.
            ++progressCount;

            // Update transfer statistics in result
            result.documentProcessed();
        }
        // hasFinished is set before dispose so a stopped loop and a full loop go through the same
        // cleanup.
        hasFinished = true;
        // A dispose failure wins over an interruption: the run reports queryFailed even when the
        // loop was aborted.
        if (!dispose(refErrMsg)) {
            callbacks.queryFailed(result, refErrMsg[0], false);
            return;
        }
        if (interrupted) {
            callbacks.queryAborted(result);
            return;
        }
        callbacks.queryCompleted(result);
    }
}
