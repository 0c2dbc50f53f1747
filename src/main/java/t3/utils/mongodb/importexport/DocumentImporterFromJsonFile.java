/*
 * Supplies the file's text to the inherited import loop. init opens the reader and sets the
 * progress target, each readNextBuffer call returns the next decoded chunk, and dispose closes the
 * reader before delegating to the inherited dispose.
 */
package t3.utils.mongodb.importexport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import t3.utils.connman.Connection;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.mongodb.DocumentRetriever;

/**
 * Imports JSON documents from a UTF-8 file, read in chunks of 64 Ki characters.
 */
public class DocumentImporterFromJsonFile extends DocumentImporterJson
{
    protected String jsonFile;
    protected Reader in = null;
    /**
     * Reused for every read; only the first n characters returned by a read are valid.
     */
    protected char buffer[] = new char[65536];


    public DocumentImporterFromJsonFile(
            Connection connection,
            String jsonFile,
            String targetDbName, String targetCollName,
            DocumentInsertionMode documentInsertionMode,
            DocumentRetriever.Callbacks callbacks)
    {
        super(connection, targetDbName, targetCollName, documentInsertionMode, callbacks);
        this.jsonFile = jsonFile;
        // Imported documents are not converted and added to the result set.
        this.isConvertImportedDBObject = false;
    }

    @Override
    protected void init()
            throws Exception
    {
        File f = new File(jsonFile);
        // The target is the file size in bytes, taken before the reader is opened.
        progressTarget = f.length();
        progressCount = 0;
        in = new InputStreamReader(new FileInputStream(jsonFile), StandardCharsets.UTF_8);
    }

    @Override
    protected boolean dispose(String[] refErrMsg)
    {
        if (in != null) {
            try {
                // A failure to close is ignored so that the inherited dispose still runs.
                in.close();
            } catch (Exception ex) {
                // ignore
            }
        }
        return super.dispose(refErrMsg);
    }

    @Override
    protected String readNextBuffer()
            throws Exception
    {
        try {
            int n = in.read(buffer);
            // A read that returns -1 at end of file ends the import through the empty string.
            if (n <= 0) {
                return ""; // done
            }
            // The reader decodes across chunk edges, so a multi-byte UTF-8 character is never
            // split between two chunks.
            return new String(buffer, 0, n);
        } catch (IOException ex) {
            // The I/O message is wrapped so that the import error names the file that failed.
            throw new Exception("Could not read from '" + jsonFile + "'\n" + ex.getMessage());
        }
    }
}
