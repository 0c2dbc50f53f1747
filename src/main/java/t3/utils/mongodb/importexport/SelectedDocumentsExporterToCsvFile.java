package t3.utils.mongodb.importexport;

import java.util.Collection;

import t3.utils.document.Document;
import t3.utils.export.CsvOptions;
import t3.utils.mongodb.DocumentRetriever;

/**
 * Class which runs a "Export to CSV file", for selected documents, in a background thread.
 */

public class SelectedDocumentsExporterToCsvFile extends DocumentExporterToCsvFile {
    /**
     * Documents to export; must be non-null, since run() reads its size.
     */
    protected Collection<Document> selectedDocuments;

    public SelectedDocumentsExporterToCsvFile(Collection<Document> selectedDocuments, DocumentRetriever.Callbacks callbacks, CsvOptions csvOptions, String csvFile) {
        super(null,
                /*srcNodeAlias*/"",
                /*srcDbName*/"",
                /*srcCollName*/"",
                /*query*/null,
                /*projection*/null,
                /*sort*/null,
                /*numberToSkip*/0,
                /*numberToReturn*/0,
                callbacks, csvOptions, csvFile);
        this.selectedDocuments = selectedDocuments;
    }

    @Override
    public void run() {
        hasStarted = true;
        hasFinished = false;

        String[] refErrMsg = new String[1]; // array so that we can get a reference from apply()
        boolean interrupted = false;

        // Clears statistics from any earlier run before counting this one.
        result.resetStats();

        progressTarget = selectedDocuments.size();

        // If the file cannot be opened, the run ends with no callback; only hasFinished shows it
        // stopped.
        if (!openTargetFile(buildCsvFormat())) {
            hasFinished = true;
            return;
        }

        for (Document doc : selectedDocuments) {
            if (Thread.currentThread().isInterrupted() || hasFinished) {
                interrupted = true;
                break;
            }

            // A failed document ends the run with queryFailed, as in the other exporters.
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

        hasFinished = true;
        // dispose() runs after a normal end and after an interruption, so the file is handled on
        // both paths.
        if (!dispose(refErrMsg)) {
            callbacks.queryFailed(result, refErrMsg[0], false);
            return;
        }
        if (interrupted) {
            callbacks.queryAborted(result);
            return;
        }
        completed();
    }
}
