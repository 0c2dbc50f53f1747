package t3.utils.mongodb.importexport;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

import t3.utils.document.Document;
import t3.utils.export.CsvOptions;
import t3.utils.mongodb.DocumentRetriever;

/**
 * Class which runs a "Export to CSV clipboard", for only selected documents, in a background thread.
 */

public class SelectedDocumentsExporterToCsvClipboard extends DocumentExporterToCsvClipboard {
    /**
     * Documents to export; must be non-null, since run() reads its size.
     */
    protected Collection<Document> selectedDocuments;

    public SelectedDocumentsExporterToCsvClipboard(Collection<Document> selectedDocuments, DocumentRetriever.Callbacks callbacks, CsvOptions csvOptions, Shell shell) {
        super(null,
                /*srcNodeAlias*/"",
                /*srcDbName*/"",
                /*srcCollName*/"",
                /*query*/null,
                /*projection*/null,
                /*sort*/null,
                /*numberToSkip*/0,
                /*numberToReturn*/0,
                callbacks, csvOptions, shell);
        this.selectedDocuments = selectedDocuments;
    }

    @Override
    public void run() {
        hasStarted = true;
        hasFinished = false;

        String[] refErrMsg = new String[1]; // array so that we can get a reference from apply()
        boolean interrupted = false;

        // Stats are reset so a reused exporter does not count documents from an earlier run.
        result.resetStats();

        progressTarget = selectedDocuments.size();

        // The return value is ignored here, so the loop runs even when opening fails; the file
        // exporter returns early instead.
        openTargetFile(buildCsvFormat());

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
        // Cleanup failure wins over interruption when deciding which callback fires.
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
