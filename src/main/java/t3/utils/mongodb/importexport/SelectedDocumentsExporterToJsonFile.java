package t3.utils.mongodb.importexport;

import java.util.Collection;

import t3.utils.document.Document;
import t3.utils.export.ExportFormat;
import t3.utils.mongodb.DocumentRetriever;

/**
 * Class which runs a "Export to JSON file", for selected documents, in a background thread.
 */

public class SelectedDocumentsExporterToJsonFile extends DocumentExporterToJsonFile {
    /**
     * Documents to export; must be non-null, since run() reads its size.
     */
    protected final Collection<Document> selectedDocuments;

    public SelectedDocumentsExporterToJsonFile(Collection<Document> selectedDocuments, DocumentRetriever.Callbacks callbacks, String filepath, ExportFormat targetFormat) {
        super(null,
                /*srcNodeAlias*/"",
                /*srcDbName*/"",
                /*srcCollName*/"",
                /*query*/null,
                /*projection*/null,
                /*sort*/null,
                /*numberToSkip*/0,
                /*numberToReturn*/0,
                callbacks, filepath, targetFormat);
        this.selectedDocuments = selectedDocuments;
    }

    @Override
    public void run() {
        hasStarted = true;
        hasFinished = false;

        // If the file cannot be opened, the run ends with no callback, before progressTarget is
        // set.
        if (!openTargetFile()) {
            hasFinished = true;
            return;
        }

        progressTarget = selectedDocuments.size();
        String[] refErrMsg = new String[1]; // array so that we can get a reference from apply()
        boolean interrupted = false;

        for (Document doc : selectedDocuments) {
            if (Thread.currentThread().isInterrupted() || hasFinished) {
                interrupted = true;
                break;
            }
            // A failed write ends the run with queryFailed; dispose() still closes the file.
            if (!apply(doc, null, refErrMsg)) {
                callbacks.queryFailed(result, refErrMsg[0], false);
                hasFinished = true;
                dispose(refErrMsg);
                return;
            }

            ++progressCount;

            // Update transfer statistics in result
            result.documentProcessed();
        }
        // Marked finished before dispose() so pollers see the end even if cleanup fails.
        hasFinished = true;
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
