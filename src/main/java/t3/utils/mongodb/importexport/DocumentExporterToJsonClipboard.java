/*
 * Collects the selected documents as serialized text, one per line, and puts the whole text on the
 * system clipboard once retrieval ends. The inherited retrieval drives it: apply is called for
 * each fetched document and appends to cbText, then dispose hands the accumulated text to the UI
 * thread, which writes it to the clipboard. The serializer is chosen once, from the requested
 * export format, when the object is built.
 */
package t3.utils.mongodb.importexport;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DBValueSerializer;
import t3.utils.document.Document;
import t3.utils.export.ExportFormat;
import t3.utils.mongodb.DocumentRetriever;

public class DocumentExporterToJsonClipboard extends DocumentRetriever
{
    /**
     * Accumulates every serialized document and is read only in dispose, after the apply calls.
     */
    StringBuilder cbText = new StringBuilder();
    protected final Shell shell;

    final DBValueSerializer serializer;

    public DocumentExporterToJsonClipboard(MongoClient client, String serverDescription,
            String dbName, String collName, BasicDBObject query, BasicDBObject projection, BasicDBObject sort, int from, int limit,
            DocumentRetriever.Callbacks callbacks,
            ExportFormat format,
            Shell shell)
    {
        super(client, serverDescription, dbName, collName, query, projection, sort, from, limit, 0, callbacks);
        // No result set is built, since the documents end up only as clipboard text.
        this.isGenerateResultSet = false;
        this.shell = shell;
        this.isDetermineCollectionCount = true;
        serializer = mongoConverter.getSerializer(format);
    }

    @Override
    protected boolean apply(Document document, DBObject rawDbObj, String[] refErrMsg)
    {
        // Only documents whose falsePositive is 0 are serialized; the others are passed over but
        // still return true.
        if (document.falsePositive == 0) {
            try {
                DBValueSerializer.Result result = serializer.serialize(document);
                cbText.append(result.text);
                cbText.append('\n');
            } catch (Exception ex) {
                // Any failure while serializing stops the export with this message through
                // refErrMsg.
                refErrMsg[0] = "Couldn't build text for clipboard";
                return false;
            }
        }
        return true;
    }
    @Override
    protected boolean dispose(String[] refErrMsg)
    {
        try {
            final String txt = cbText.toString();
            Display display = shell.getDisplay();
            // The SWT Clipboard has to be created and used on the display thread, so the write is
            // queued with asyncExec. This method then returns true before the clipboard is filled,
            // and a failure inside the runnable is shown in an error dialog rather than reaching
            // refErrMsg.
            display.asyncExec(new Runnable() {
                @Override
                public void run() {
                    Clipboard cb = null;
                    try {
                        cb = new Clipboard(display);
                        TextTransfer textTransfer = TextTransfer.getInstance();
                        cb.setContents(new Object[] { txt }, new Transfer[] { textTransfer });
                    } catch (Exception ex) {
                        MessageDialog.openError(shell, "Export Documents", "Couldn't export to clipboard:\n" + ex.getMessage());
                        return;
                    } finally {
                        // The clipboard holds a native resource, so once created it is disposed on
                        // both the success and the error path.
                        if (cb != null) {
                            cb.dispose();
                        }
                    }
                }});
            return true;
        } catch (Exception ex) {
            refErrMsg[0] = "Couldn't export to clipboard:\n" + ex.getMessage();
            return false;
        }
    }

}
