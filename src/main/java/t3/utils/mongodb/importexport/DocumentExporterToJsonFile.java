/*
 * Streams the selected documents into a UTF-8 file, one serialized document per line. run opens
 * the target file first and only then starts the inherited retrieval, which calls apply for each
 * fetched document and dispose at the end to close the writer. If the file can't be opened, the
 * failure goes to the callbacks and retrieval never starts.
 */
package t3.utils.mongodb.importexport;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import t3.utils.DBValueSerializer;
import t3.utils.document.Document;
import t3.utils.export.ExportFormat;
import t3.utils.mongodb.DocumentRetriever;

public class DocumentExporterToJsonFile extends DocumentRetriever
{
    protected final String targetFile;
    /**
     * Stays null when opening the file fails, which is why dispose checks it.
     */
    protected BufferedWriter exportWriter = null;

    protected final DBValueSerializer serializer;

    public DocumentExporterToJsonFile(MongoClient client, String serverDescription,
            String dbName, String collName, BasicDBObject query, BasicDBObject projection, BasicDBObject sort, int from, int limit,
            DocumentRetriever.Callbacks callbacks,
            String jsonFile,
            ExportFormat targetFormat)
    {
        super(client, serverDescription, dbName, collName, query, projection, sort, from, limit, 0, callbacks);
        targetFile = jsonFile;
        this.isGenerateResultSet = false;
        serializer = mongoConverter.getSerializer(targetFormat);
    }

    @Override
    public void run()
    {
        // Opening the file before super.run means no query runs when the file can't be written;
        // openTargetFile has already set hasFinished in that case.
        if (!openTargetFile()) {
            return;
        }

        isDetermineCollectionCount = true;
        super.run();
    }

    protected boolean openTargetFile()
    {
        try {
            // FileOutputStream truncates any existing file, and the writer encodes in UTF-8
            // whatever the platform default is.
            exportWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8"));
            return true;
        } catch (IOException ex) {
            String errMsg = new StringBuilder()
                    .append("[").append(dbName).append(".").append(collName).append("@").append(serverDescription).append("] : \n")
                    .append("Couldn't open target file '").append(targetFile).append("'")
                    .toString();
            // The failure is reported with the current result object, and hasFinished marks the
            // task as done because run returns without starting retrieval.
            callbacks.queryFailed(result, errMsg, false);
            hasFinished = true;
            return false;
        }
    }

    @Override
    protected boolean apply(Document document, DBObject rawDbObj, String[] refErrMsg)
    {
        if (document.falsePositive == 0) {
            try {
                DBValueSerializer.Result result = serializer.serialize(document);
                // newLine adds the platform line separator after each document's text, giving one
                // document per line.
                exportWriter.write(result.text);
                exportWriter.newLine();
            } catch (IOException ex) {
                refErrMsg[0] = new StringBuilder()
                        .append("[").append(dbName).append(".").append(collName).append("@").append(serverDescription).append("] : \n")
                        .append("Couldn't write to export file ").append(targetFile)
                        .toString();
                return false;
            }
        }
        return true;
    }
    @Override
    protected boolean dispose(String[] refErrMsg)
    {
        try {
            if (exportWriter != null) {
                // Closing flushes the buffered writer, so text still held in the buffer reaches
                // the file only here.
                exportWriter.close();
            }
            return true;
        } catch (IOException ex) {
            refErrMsg[0] = new StringBuilder()
                    .append("[").append(dbName).append(".").append(collName).append("@").append(serverDescription).append("] : \n")
                    .append("Couldn't properly close export file ").append(targetFile)
                    .toString();
            return false;
        }
    }
}
