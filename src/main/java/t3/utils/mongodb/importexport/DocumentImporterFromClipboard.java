/*
 * Imports JSON documents from text held in memory by handing it to the shared JSON import loop in
 * slices of at most 65536 characters.
 */
package t3.utils.mongodb.importexport;

import t3.utils.connman.Connection;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.mongodb.DocumentRetriever;

public class DocumentImporterFromClipboard extends DocumentImporterJson
{
    protected final String cbText;
    protected int currIndex = 0;

    public DocumentImporterFromClipboard(
            String cbText,
            DocumentInsertionMode documentInsertionMode,
            Connection connection,
            String targetDbName, String targetCollName,
            DocumentRetriever.Callbacks callbacks)
    {
        super(connection, targetDbName, targetCollName, documentInsertionMode, callbacks);
        this.cbText = cbText;
        this.isConvertImportedDBObject = true;
    }

    @Override
    protected void init()
            throws Exception
    {
        // Progress is measured in characters of the text.
        progressTarget = cbText.length();
        progressCount = 0;
    }
    @Override
    protected String readNextBuffer()
            throws Exception
    {
        int endIndex = Math.min(currIndex + 65536, cbText.length());
        // An empty string tells the import loop that the input is exhausted; an empty cbText
        // returns it on the first call.
        if (currIndex >= endIndex) {
            return ""; // done
        }
        String res = cbText.substring(currIndex, endIndex);
        currIndex = endIndex;
        return res;
    }
}
