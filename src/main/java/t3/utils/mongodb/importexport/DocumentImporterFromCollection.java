/*
 * Copies the documents of a source collection into a target collection by reusing the collection
 * exporter, with the source connection's client as the one documents are read from. The source
 * connection is closed when the run is disposed.
 */
package t3.utils.mongodb.importexport;

import com.mongodb.MongoClient;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.mongodb.DocumentRetriever;

public class DocumentImporterFromCollection extends DocumentExporterToCollection
{
    protected final Connection sourceConnection;

    public DocumentImporterFromCollection(
            Connection targetConnection, String targetDbName, String targetCollName,
            Connection sourceConnection, String sourceServerDescription, String sourceDbName, String sourceCollName,
            DocumentInsertionMode documentInsertionMode,
            DocumentRetriever.Callbacks callbacks,
            ConnectionManager connectionManager)
    {
        // No query, projection or sort is passed, and the client is taken from the source
        // connection.
        super((MongoClient) sourceConnection.getClient(), sourceServerDescription, sourceDbName, sourceCollName, null, null, null, 0, 0,
                targetConnection, targetDbName, targetCollName,
                false,
                documentInsertionMode, callbacks, connectionManager);

        this.sourceConnection = sourceConnection;
        this.isGenerateResultSet = false;
        this.isConvertSourceDBObject = false;
    }

    @Override
    protected boolean dispose(String[] refErrMsg)
    {
        // This replaces the inherited dispose and closes only the source connection.
        connectionManager.closeConnection(sourceConnection);
        return true;
    }
}
