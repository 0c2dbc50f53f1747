package t3.utils.mongodb.importexport;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

import t3.utils.document.Document;
import t3.utils.export.ExportFormat;
import t3.utils.mongodb.DocumentRetriever;

/**
 * Class which runs a "export to JSON clipboard" for only selected documents, in a background thread.
 */

public class SelectedDocumentsExporterToJsonClipboard extends DocumentExporterToJsonClipboard {
    /**
     * Documents to export; must be non-null, since run() reads its size.
     */
    protected Collection<Document> selectedDocuments;

    public SelectedDocumentsExporterToJsonClipboard(Collection<Document> selectedDocuments, DocumentRetriever.Callbacks callbacks, ExportFormat targetFormat, Shell shell) {
        super(null,
                /*srcNodeAlias*/"",
                /*srcDbName*/"",
                /*srcCollName*/"",
                /*query*/null,
                /*projection*/null,
                /*sort*/null,
                /*numberToSkip*/0,
                /*numberToReturn*/0,
                callbacks, targetFormat, shell);
        this.selectedDocuments = selectedDocuments;
    }

    @Override
    public void run() {
        hasStarted = true;
        hasFinished = false;

        String[] refErrMsg = new String[1]; // array so that we can get a reference from apply()
        boolean interrupted = false;

        // Only this exporter resets progressCount here, so repeated runs start counting from zero.
        progressCount = 0;
        progressTarget = selectedDocuments.size();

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
        // dispose() runs whether the loop ended normally or was interrupted.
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
