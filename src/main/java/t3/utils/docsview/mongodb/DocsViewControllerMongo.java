/*
 * Turns docs-view edits and requests into MongoDB legacy-driver operations: queries, single-field
 * and multi-document updates, renames, inserts, deletes, statistics, the current-operation list,
 * imports, exports and collection synchronization. Most methods work in two stages. On the calling
 * thread they check input, parse JSON strings with JsonParserMongoDB and build BasicDBObject
 * filters and updates. They then hand an UpdateCommand to runCommand, or submit a
 * DocumentRetriever to a background executor, so the database work runs off the UI thread. Results
 * come back through a UiUpdater or a Callbacks handler that runs on the UI thread and drives the
 * DocsViewControllerCallbacks client. Shell-style find chains become a DBCursor through
 * createFindCursor and its option setters.
 */
package t3.utils.docsview.mongodb;

import com.google.common.base.Strings;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.ReadPreference;
import com.mongodb.Tag;
import com.mongodb.TagSet;
import com.mongodb.WriteConcern;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.BSONObject;
import org.bson.types.BasicBSONList;
import org.bson.types.ObjectId;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.DBValueSerializer;
import t3.utils.QueryResult;
import t3.utils.SerializationOption;
import t3.utils.StringHelpers;
import t3.utils.Triple;
import t3.utils.Tuple;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.docsview.AsyncUiExecutor;
import t3.utils.docsview.DocsViewController;
import t3.utils.docsview.DocsViewControllerCallbacks;
import t3.utils.docsview.MultiOption;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.CsvOptions;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportFormat;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.DocumentRetriever;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.OneDocumentRetriever;
import t3.utils.mongodb.QueryResultMongo;
import t3.utils.mongodb.commanddispatcher.CommandDispatcher;
import t3.utils.mongodb.commanddispatcher.UiUpdater;
import t3.utils.mongodb.commanddispatcher.UpdateCommand;
import t3.utils.mongodb.dcs.DocumentsSynchronizer;
import t3.utils.mongodb.importexport.DocumentExporterToCollection;
import t3.utils.mongodb.importexport.DocumentExporterToCsvClipboard;
import t3.utils.mongodb.importexport.DocumentExporterToCsvFile;
import t3.utils.mongodb.importexport.DocumentExporterToJsonClipboard;
import t3.utils.mongodb.importexport.DocumentExporterToJsonFile;
import t3.utils.mongodb.importexport.DocumentImporterFromClipboard;
import t3.utils.mongodb.importexport.DocumentImporterFromCollection;
import t3.utils.mongodb.importexport.DocumentImporterFromJsonFile;
import t3.utils.mongodb.importexport.JsonValidatorRunnable;
import t3.utils.mongodb.importexport.SelectedDocumentsExporterToCollection;
import t3.utils.mongodb.importexport.SelectedDocumentsExporterToCsvClipboard;
import t3.utils.mongodb.importexport.SelectedDocumentsExporterToCsvFile;
import t3.utils.mongodb.importexport.SelectedDocumentsExporterToJsonClipboard;
import t3.utils.mongodb.importexport.SelectedDocumentsExporterToJsonFile;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.properties.AppProperties;
import t3.utils.syncview.SyncLocation;
import t3.utils.syncview.SyncPair;
import t3.utils.syncview.SyncViewContainer;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * The only state this class declares is the cell editor provider. Connection, database and
 * collection reach each operation as arguments, so one instance keeps no per-view namespace.
 * Executors and task tracking (immediateBackgroundExecutor, pooledBackgroundExecutor,
 * registerAssociatedTask, monitorTask, removeAssociatedTask) are inherited from
 * DocsViewController.
 */
public class DocsViewControllerMongo extends DocsViewController {

    protected final static boolean THROW_ON_NO_CHANGE = true;

    /**
     * Set by the constructor and handed out by getCellEditorProvider; no other method in this
     * class reads it.
     */
    protected CellEditorProvider cellEditorProvider;

    public DocsViewControllerMongo(CellEditorProvider cellEditorProvider) {
        this.cellEditorProvider = cellEditorProvider;
    }

    /**
     * Writes one field's new value into the stored document with a $set on its dotted path,
     * filtered by the document's _id. It returns false without writing when the value is null or
     * unchanged, or when the root document or its _id is missing. Otherwise it returns true at
     * once, and the outcome arrives later through the UiUpdater. Example: setting field a.b of
     * document {_id: 5} to 7 gives q {_id: 5} and u {$set: {"a.b": 7}}.
     */
    public boolean updateFieldValue(final Connection connection,
                                    final String dbName,
                                    final String collName,
                                    final DocsViewControllerCallbacks client,
                                    final Field field, FieldType newFieldType,
                                    final Object newFieldValue) {

        // The converter is only needed here to pull the raw _id value out of the loaded document.
        MongoConverter mongoConverter = new MongoConverter();

        final String errTitle = "Failed to set value";
        // Old value and type are captured before the field is changed below, because the UiUpdater
        // closure needs them to roll back after a failed write.
        final Object oldFieldValue = field.getValue();
        final FieldType oldFieldType = field.getType();

        // The equality test looks only at the value and ignores newFieldType. A type-only change
        // whose value compares equal is treated as no change and sends nothing.
        if (newFieldValue == null) {
            return false;
        } else if (newFieldValue.equals(oldFieldValue)) {
            return false;
        }

        // The _id used to target the write lives on the root document, so a field that is not
        // attached to one cannot be updated.
        Document doc = field.getDocRoot();
        if (doc == null) {
            String errMsg = "updateFieldValue: Empty document root!";
            Logger.debug(errMsg + " (" + field.getPathName() + ")");
            client.fieldValueUpdateFailed(field, oldFieldValue, "Internal error");
            return false;
        }
        // A null id means the loaded document has no _id (for example, a projection left it out).
        // Without it the update could not be aimed at a single document.
        Object id = doc.getRawIdValue(mongoConverter);
        if (id == null) {
            Logger.debug("updateFieldValue: No document id was found (" + field.getPathName() + ")");
            client.fieldValueUpdateFailed(field, oldFieldValue, "_id field is currently excluded.");
            return false;
        }
        final BasicDBObject q = new BasicDBObject("_id", id);
        final BasicDBObject u = new BasicDBObject("$set",
                new BasicDBObject(field.getPathName(), newFieldValue));

        // Applied optimistically before the write. The old value and type are what the UiUpdater
        // restores on failure.
        field.setValue(newFieldValue);
        field.setType(newFieldType);
        // The client is told about the change before the write is sent, so the view shows the new
        // value immediately.
        client.fieldValueUpdated(field);

        // Runs after the command finishes. An empty errMsg counts as success. On failure it
        // restores the captured value and type and notifies the view again. On success it asks a
        // sync view, if the client is one, to recompute the difference for this field.
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                // A disposed client returns before operationDone, so nothing touches widgets that
                // no longer exist.
                if (client.isDisposed()) {
                    return;
                }
                if (!errMsg.isEmpty()) {
                    client.showErrorMessage(errTitle, errMsg);
                    field.setValue(oldFieldValue);
                    field.setType(oldFieldType);
                    client.fieldValueUpdated(field); // TODO - field value failed?
                } else {
                    if (client instanceof SyncViewContainer) {
                        ((SyncViewContainer)client).refreshDifferenceForField(field);
                    }
                }

                // Reached on both success and failure, so the client's busy state ends in either
                // case.
                client.operationDone();
            }
        };

        // Single-document update (multi false) with throwOnNoChange true. A write that reports no
        // affected document raises an exception, which fills errMsg and triggers the rollback
        // above.
        UpdateCommand updateCommand = createUpdateCommand(connection, dbName, collName,
                q, u, false, true);
        runCommand(updateCommand, client, uiUpdater);
        return true;
    }

    /**
     * Renames one field in the stored document. A field with no parent array uses a $rename that
     * first checks that the new path is free. Any other field is handled by reading the whole
     * document, finding the parent object and moving the value with an $unset followed by a $set.
     * Returns false for an unchanged or dotted name, a missing root, _id or parent; otherwise it
     * returns true once the write is queued.
     */
    public boolean updateFieldName(final Connection connection,
                                   final String dbName,
                                   final String collName,
                                   final DocsViewControllerCallbacks client,
                                   final Field field, final String newName) {

        final String errTitle = "Rename failed";
        final String oldName = field.getName();
        final String oldPathName = field.getPathName();

        // An unchanged name sends nothing. A name containing '.' is refused because MongoDB reads
        // a dot in a key as a path separator.
        if (oldName.equals(newName)) {
            return false;
        } else if (newName.indexOf('.') >= 0) {
            client.showErrorMessage(errTitle,
                    "Field names cannot contain a '.'");
            return false;
        }

        Document doc = field.getDocRoot();
        if (doc == null) {
            Logger.error("rename field: Empty document root!");
            client.fieldNameUpdateFailed(field, oldName, "Internal error");
            return false;
        }
        MongoConverter mongoConverter = new MongoConverter();
        Object id = doc.getRawIdValue(mongoConverter);
        if (id == null) {
            Logger.error("rename field: No document _id was found");
            client.fieldNameUpdateFailed(field, oldName, "_id field is currently excluded.");
            return false;
        }
        // Both branches filter by _id, so at most one document is touched.
        final BasicDBObject q = new BasicDBObject("_id", id);
        UiUpdater uiUpdater;
        UpdateCommand updateCommand;

        // This branch covers fields with no parent array, where a single $rename on dotted paths
        // is enough.
        if (field.getParentArray() == null) {

            // The rename is applied to the local field first. That is why the old dotted path was
            // saved earlier: getPathName now returns the new path.
            field.setName(newName);
            client.fieldValueUpdated(field);
            // On failure the local name is put back and the view refreshed. On success a sync view
            // recomputes the difference for the renamed field.
            uiUpdater = new UiUpdater() {
                @Override
                public void run() {
                    if (client.isDisposed()) {
                        return;
                    }
                    if (!errMsg.isEmpty()) {
                        client.showErrorMessage(errTitle, errMsg);
                        field.setName(oldName);
                        client.fieldValueUpdated(field);
                    } else {
                        if (client instanceof SyncViewContainer) {
                            ((SyncViewContainer)client).refreshDifferenceForField(field);
                        }
                    }

                    client.operationDone();
                }
            };
            final String fieldPath = field.getPathName();
            // Example: renaming field b inside object a to c sends {$rename: {"a.b": "a.c"}}.
            final BasicDBObject u = new BasicDBObject("$rename",
                    new BasicDBObject(oldPathName, fieldPath));
            // The field check reads the document first and rejects the write when the target path
            // already exists. This keeps $rename from overwriting a sibling field of the new name.
            updateCommand = createUpdateCommandWithFieldCheck(connection, dbName, collName,
                    q, u, fieldPath, true);

        } else {

            // Field inside an array: find the parent object in the stored document
            // TODO: could optimize by only querying the field that needs replacing

            final Field parent = field.getParent();
            // The parent is needed to find, in the stored document, the object that holds the key
            // being renamed.
            if (parent == null) {
                client.showErrorMessage(errTitle, "Could not find parent of field");
                return false;
            }
            // The parent's path is not affected by renaming its child, so this list stays valid
            // after setName below.
            final List<String> pathToParent = parent.getPathNameAsList();

            // The local name is changed before newPathName is read, so newPathName holds the path
            // under the new name.
            field.setName(newName);
            final String newPathName = field.getPathName();
            client.fieldValueUpdated(field);
            // On failure this reloads the whole document instead of restoring the old name. The
            // $unset and $set below are separate writes, so a failure may leave the field already
            // removed on the server, and a reload shows what is really stored.
            uiUpdater = new UiUpdater() {
                @Override
                public void run() {
                    if (client.isDisposed()) {
                        return;
                    }
                    if (!errMsg.isEmpty()) {
                        client.showErrorMessage(errTitle, errMsg);
                        // The rename failed, so the docs view is out of sync
                        // Refresh this document.
                        refreshDocument(connection, dbName, collName, client, field.getDocRoot(), null);
                    }
                    client.operationDone();
                }
            };

            // Checks the stored document before changing anything: the parent must exist, must not
            // already hold newName, and must hold oldName. Each failed check throws, and the
            // exception message becomes the errMsg shown by the UiUpdater.
            updateCommand = new UpdateCommand() {
                @Override
                public void run() {

                    // Fetch root doc to get sibbling fields
                    // TODO: refactor/reuse addKey code (very similar)

                    MongoClient client = (MongoClient)connection.getClient();
                    // Inside run(), the MongoClient declared just above shadows the client
                    // callback parameter of the enclosing method.
                    DB db = client.getDB(dbName);
                    DBCollection collection = db.getCollection(collName);

                    Logger.debug("q=" + q.toString());
                    // The filter is the _id query built before the command, so this loads the
                    // current server copy of the document.
                    DBObject doc = collection.findOne(q);
                    if (doc == null) {
                        throw new IllegalArgumentException("Could not find document with id '" + id + "'");
                    }
                    // Walks the stored document along the parent's path segments and returns the
                    // object or list there, or null when a segment is missing.
                    BSONObject mongoParent = MongoConverter.walkDownMongoPath(doc, pathToParent);
                    if (mongoParent == null) {
                        throw new IllegalArgumentException("Could not find field to rename in document with id '" + id + "'");
                    } else if (mongoParent.containsField(newName)) {
                        throw new IllegalArgumentException("A field of the new name already exists");
                    } else if (!mongoParent.containsField(oldName)) {
                        throw new IllegalArgumentException("Couldn't find field to rename in document with id '" + id + "'");
                    }
                    // The value is taken from the stored document, not from the local tree, so the
                    // rename keeps what the server actually holds.
                    Object mongoFieldValue = mongoParent.get(oldName);

                    // Rename done as $unset of the old field followed by $set of the new one

                    // Remove old field
                    final BasicDBObject uUnset = new BasicDBObject("$unset",
                            new BasicDBObject(oldPathName, ""));
                    Logger.debug("u=" + uUnset.toString());
                    // The result of the $unset is not inspected; the $set below runs next in
                    // either case.
                    WriteResult result = collection.update(q, uUnset, false, false, WriteConcern.ACKNOWLEDGED);

                    // Create new field
                    final BasicDBObject uSet = new BasicDBObject("$set",
                            new BasicDBObject(newPathName, mongoFieldValue));
                    Logger.debug("u=" + uSet.toString());
                    // Writes the saved value under the new dotted path. If this step throws, the
                    // old field is already gone, which is why the UiUpdater reloads the document.
                    result = collection.update(q, uSet, false, false, WriteConcern.ACKNOWLEDGED);
                }
            };
        }

        runCommand(updateCommand, client, uiUpdater);
        return true;
    }

    /**
     * Reloads one document by its _id and passes the fresh copy to client.documentRefreshed. It
     * returns false only when the document has no _id; otherwise it returns true and the result
     * arrives through the handler below.
     */
    public boolean refreshDocument(final Connection connection,
                                   final String dbName,
                                   final String collName,
                                   final DocsViewControllerCallbacks client,
                                   final Document doc,
                                   final Object projection) {

        MongoConverter mongoConverter = new MongoConverter();
        // With no _id there is nothing to query by, so the method reports the exclusion and stops.
        Object id = doc.getRawIdValue(mongoConverter);
        if (id == null) {
            String errMsg = "_id field is currently excluded.";
            client.showErrorMessage("Failed to retrieve document", errMsg);
            Logger.debug("refreshDocument: " + errMsg + " (" + doc.toString());
            return false;
        }
        final BasicDBObject query = new BasicDBObject("_id", id);

        // Query Handler
        DocumentRetriever.Callbacks handler = new DocumentRetriever.Callbacks() {
            // Each callback first moves to the SWT UI thread with Display.asyncExec, because the
            // retriever calls it from a background thread.
            @Override
            public void queryCompleted(QueryResult result) {
                Display.getDefault().asyncExec(new Runnable() {

                    @Override
                    public void run() {

                        // The task is unregistered before the disposed check, so it is cleared
                        // from the client even when the view has closed.
                        removeAssociatedTask(client);
                        if (client.isDisposed()) {
                            return;
                        }

                        // Only the first returned document is used, since the query matches a
                        // single _id. An empty result is reported as an error, and the old
                        // document stays in the view.
                        if (result.getDocsContainer().size() > 0) {
                            Document refreshedDoc = result.getDocsContainer().getDocuments().get(0);
                            client.documentRefreshed(doc, refreshedDoc);
                        } else {
                            String errMsg = "Failed to retrieve document with id '" + id.toString() + "'";
                            client.showErrorMessage("Failed to retrieve document", errMsg);
                        }

                        client.operationDone();
                    }
                });
            }

            @Override
            public void queryAborted(QueryResult queryResult) {
                Display.getDefault().asyncExec(new Runnable() {

                    @Override
                    public void run() {

                        removeAssociatedTask(client);
                        client.operationDone();
                    }
                });
            }

            @Override
            public void queryFailed(QueryResult queryResult, String errMsg, boolean isBrokenConnection) {
                Display.getDefault().asyncExec(new Runnable() {

                    @Override
                    public void run() {

                        removeAssociatedTask(client);
                        if (client.isDisposed()) {
                            return;
                        }

                        client.showErrorMessage("Failed to retrieve documents", errMsg);
                        client.operationDone();
                    }
                });
            }
        };

        // The projection parameter is typed Object. Only a BasicDBObject is used; any other value
        // results in a query without a projection.
        BasicDBObject k = null;
        if (projection instanceof BasicDBObject) {
            k = (BasicDBObject)projection;
        }
        // Refreshing goes through the same runQuery path as normal retrievals, using this method's
        // own handler instead of createQueryHandler.
        runQuery(connection, dbName, collName, client, 
                query, k, null, 0, 0, 0, handler);

        return true;
    }

    /**
     * Runs a query in the background. It builds a DocumentRetriever around the parsed filter,
     * projection, sort and paging values, submits it to immediateBackgroundExecutor, and registers
     * the returned Future with the client. The handler's removeAssociatedTask calls later drop
     * that registration. Registration needs the Future, so it can only happen after submission.
     */
    public void runQuery(Connection connection, String database, String collection,
                         DocsViewControllerCallbacks client,
                         BasicDBObject query, BasicDBObject projection, BasicDBObject sort,
                         int from, int limit, int countFrom,
                         DocumentRetriever.Callbacks handler) {

        // Logs the parsed filter and projection objects, not the raw user strings.
        Logger.debug("q=" + query + " k=" + projection);    // TODO - selectively switch off with pref

        DocumentRetriever worker = new DocumentRetriever(
                 (MongoClient)connection.getClient(),
                 connection.getCurrentServerShortString(),
                 database, collection, query, projection, sort,
                 from, limit, countFrom,
                 handler);

        Future<?> task = immediateBackgroundExecutor.submit(worker);    // TODO ??? which executor?
        registerAssociatedTask(client, task, worker);
        monitorTask(client, worker, task);
    }

    /**
     * Parses the JSON, adds an ObjectId when _id is missing, and inserts the document in the
     * background. On success the local copy is appended to the client's container. A
     * JsonParseException from the parser is thrown to the caller before any work is queued.
     */
    public boolean addDocument(final Connection connection, final String dbName,
                               final String collName,
                               final DocsViewControllerCallbacks client,
                               final String json) throws JsonParseException {

        JsonParserMongoDB jsonParser = new JsonParserMongoDB();
        final BasicDBObject dbDoc = jsonParser.parse(json);
        // Creating the id here means the local Document built next already carries the _id that
        // the server will store, so no read-back is needed after the insert.
        if (!dbDoc.containsField("_id")) {
            dbDoc.put("_id", new ObjectId());
        }
        // The empty name is temporary; the UiUpdater gives the document its display name only
        // after the insert succeeds.
        final Document doc = MongoConverter.convertToDocument(dbDoc, "");

        UpdateCommand insertCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient client = (MongoClient)connection.getClient();
                DB db = client.getDB(dbName);
                DBCollection collection = db.getCollection(collName);

                // An ACKNOWLEDGED write waits for the server's reply, so errors such as a
                // duplicate _id come back as exceptions and reach errMsg instead of being lost.
                collection.insert(dbDoc, WriteConcern.ACKNOWLEDGED);
            }
        };

        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                if (errMsg.isEmpty()) {
                    MongoConverter mongoConverter = new MongoConverter();
                    // incLastDocIndex supplies the next index from the client, so the new entry is
                    // numbered after the documents already shown, followed by its _id in display
                    // form.
                    doc.setName("(" + client.incLastDocIndex() + ") {_id : " +
                            mongoConverter.convertToDisplayString(doc.getIdField()) + "}");
                    client.getContainer().addDocument(doc);
                    // Passing the new document lets the client react to this specific addition.
                    client.docsContainerChanged(doc);
                } else {
                    client.showErrorMessage("Failed to insert document", errMsg);
                }
                client.operationDone();
            }
        };

        runCommand(insertCommand, client, uiUpdater);
        return true;
    }

    // TODO: rewrite retrieve methods to use "CommandDispatcher.runCommand(callable, uiUpdater)"?

    public DocumentRetriever.Callbacks createQueryHandler(final DocsViewControllerCallbacks client,
                                                          final boolean displayDocsCount) {

        // Query Handler
        DocumentRetriever.Callbacks handler = new DocumentRetriever.Callbacks() {
            // The handler returned by createQueryHandler serves query, retrieveOne and shell-chain
            // retrievals. All three callbacks go to the UI thread through
            // client.asyncExecOnUiThread and remove the task registration first. Only the failure
            // path checks isDisposed, and it uses displayDocsCount to tell showResult whether to
            // display the document count.
            @Override
            public void queryCompleted(final QueryResult result) {
                // The result object is handed across threads as is; the background worker does not
                // touch it after calling this method.
                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeAssociatedTask(client);
                        client.showResult(result, displayDocsCount);
                        client.operationDone();
                    }
                });
            }

            @Override
            public void queryAborted(QueryResult queryResult) {
                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("Query aborted");
                        removeAssociatedTask(client);
                        client.operationDone();
                    }
                });
            }

            @Override
            public void queryFailed(QueryResult queryResult, String errMsg, boolean isBrokenConnection) {
                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeAssociatedTask(client);
                        if (client.isDisposed()) {
                            return;
                        }

                        client.showErrorMessage("Failed to retrieve documents", errMsg);
                        client.operationDone();

                        // TODO: fix broken connection
                    }
                });
            }
        };

        return handler;
    }

    /**
     * Parses the query, projection and sort strings and runs the query through runQuery. A blank
     * string, including one of only whitespace, becomes null, which means no condition. A parse
     * failure is given error code 0, 1 or 2 for query, projection or sort, so the caller can tell
     * which input was wrong.
     */
    public void retrieveDocuments(Connection connection, String database, String collection,
                                  DocsViewControllerCallbacks client,
                                  String query, String projection, String sort,
                                  int skip, int limit) throws JsonParseException {

        DocumentRetriever.Callbacks handler = createQueryHandler(client, true);

        BasicDBObject q = null;
        JsonParserMongoDB jsonParser = new JsonParserMongoDB();
        try {
            if (!query.trim().isEmpty()) {
                q = jsonParser.parse(query);
            }
        } catch (JsonParseException ex) {
            // Code 0 marks the query string. The exception is thrown again so the caller can show
            // where parsing failed.
            ex.setErrCode(0);
            throw ex;
        }

        BasicDBObject p = null;
        try {
            if (!projection.trim().isEmpty()) {
                p = jsonParser.parse(projection);
            }
        } catch (JsonParseException ex) {
            ex.setErrCode(1);
            throw ex;
        }

        BasicDBObject s = null;
        try {
            if (!sort.trim().isEmpty()) {
                s = jsonParser.parse(sort);
            }
        } catch (JsonParseException ex) {
            ex.setErrCode(2);
            throw ex;
        }

        // skip is passed both as the start offset and as countFrom, so document numbering starts
        // at the first skipped-to document.
        runQuery(connection, database, collection, client,
                q, p, s, skip, limit, skip, handler);
    }

    /**
     * Runs a query written as a shell method chain, such as find(...).sort(...).limit(...). The
     * cursor is built and, for the last-page case, counted on the calling thread. After that the
     * paging is fixed, and the cursor is handed to a DocumentRetriever in the background. skip has
     * two special values: -1 asks for the last page, and -2 keeps the skip written in the chain.
     */
    public void retrieveDocuments(Connection connection, String database, String collection,
                                  DocsViewControllerCallbacks client,
                                  List<ShellMethodCall> methodCallChain,
                                  int skip, int limit) throws Exception {

        DB db = ((com.mongodb.MongoClient)connection.getClient()).getDB(database);
        DBCollection dbColl = db.getCollection(collection);
        // createFindCursor throws IllegalArgumentException for malformed chains. That propagates
        // to the caller before anything is submitted.
        DBCursor dbCursor = createFindCursor(methodCallChain, dbColl);
        // This uses the limit exactly as passed, before it is adjusted below. Example: 95 matches
        // with limit 20 give skip 75, so documents 76 to 95 are shown. With 10 matches and limit
        // 20, max keeps the skip at 0.
        if (skip == -1) {    // -1: show the last page of documents
            skip = Math.max(dbCursor.count() - limit, 0);
        }
        // A non-positive limit falls back to the limit set in the chain. If the chain set none,
        // getLimit returns 0 and the application's initial page size is used.
        if (limit <= 0) {
            limit = dbCursor.getLimit();
            if (limit == 0) {
                limit = AppProperties.INSTANCE.getInitNumDocsInDocsView();
            }
        }
        // For -2 the cursor keeps whatever skip the chain's own .skip() call set.
        if (skip != -2) {    // -2: keep the cursor's own skip
            dbCursor = dbCursor.skip(skip);
        }
        // The final limit is always set here, replacing any limit from the chain once a positive
        // value is known.
        dbCursor = dbCursor.limit(limit);

        DocumentRetriever.Callbacks handler = createQueryHandler(client, true);

        // Logs the filter and projection taken from the finished cursor, which include values that
        // came from the chain.
        Logger.debug("q=" + dbCursor.getQuery() + " k=" + dbCursor.getKeysWanted());

        // This DocumentRetriever variant takes a ready cursor instead of separate filter, sort and
        // paging values.
        DocumentRetriever worker = new DocumentRetriever(
            (MongoClient)connection.getClient(),
                connection.getCurrentServerShortString(),
                database, collection, dbCursor,
                handler);

        Future<?> task = immediateBackgroundExecutor.submit(worker);    // TODO ??? which executor?
        registerAssociatedTask(client, task, worker);
        monitorTask(client, worker, task);
    }

    /**
     * Fetches at most one document matching the query and projection strings, with
     * OneDocumentRetriever, and shows it through the shared query handler. It takes no sort, and
     * parse errors get code 0 or 1 as in retrieveDocuments.
     */
    public void retrieveOne(Connection connection, String database, String collection,
                            DocsViewControllerCallbacks client,
                            String query, String projection) throws JsonParseException {

        DocumentRetriever.Callbacks handler = createQueryHandler(client, true);

        BasicDBObject q = null;
        JsonParserMongoDB jsonParser = new JsonParserMongoDB();
        try {
            if (!query.trim().isEmpty()) {
                q = jsonParser.parse(query);
            }
        } catch (JsonParseException ex) {
            ex.setErrCode(0);
            throw ex;
        }

        BasicDBObject p = null;
        try {
            if (!projection.trim().isEmpty()) {
                p = jsonParser.parse(projection);
            }
        } catch (JsonParseException ex) {
            ex.setErrCode(1);
            throw ex;
        }

        // The raw strings are logged rather than the parsed objects.
        Logger.debug("q=" + query + " k=" + projection);

        OneDocumentRetriever worker = new OneDocumentRetriever(
                (MongoClient)connection.getClient(),
                connection.getCurrentServerShortString(),
                database, collection, q, p,
                handler);

        Future<?> task = immediateBackgroundExecutor.submit(worker);    // TODO ??? which executor?
        registerAssociatedTask(client, task, worker);
        monitorTask(client, worker, task);
    }

    /**
     * Loads one document by its _id and reports the outcome only through the callback. A hit gives
     * (document, ""); a missing document, an abort or a failure gives (null, message). The
     * callback runs on the SWT UI thread and is called even when the client has been disposed,
     * since no isDisposed check is made.
     */
    public void getDocument(Connection connection, String database, String collection,
                            DocsViewControllerCallbacks client,
                            Object _id, final Function<Tuple<Document, String>,Void> callback) {

        // Query Handler

        DocumentRetriever.Callbacks handler = new DocumentRetriever.Callbacks() {
            @Override
            public void queryCompleted(final QueryResult result) {
                Display.getDefault().asyncExec(() -> {
                    removeAssociatedTask(client);
                    // An empty container means no document had this _id, which is reported as a
                    // message rather than a failure.
                    if (result.getDocsContainer().size() == 0) {
                        callback.apply(new Tuple<>(null, "Document wasn't found."));
                    } else {
                        callback.apply(new Tuple<>(result.getDocsContainer().getDocument(0), ""));
                    }
                });
            }

            @Override
            public void queryAborted(QueryResult queryResult) {
                Display.getDefault().asyncExec(() -> {
                    removeAssociatedTask(client);
                    callback.apply(new Tuple<>(null, "Query aborted"));
                });
            }

            @Override
            public void queryFailed(QueryResult queryResult, String errMsg, boolean isBrokenConnection) {
                Display.getDefault().asyncExec(() -> {
                    removeAssociatedTask(client);
                    callback.apply(new Tuple<>(null, errMsg));
                });
            }
        };

        // The _id is used exactly as given. The null projection passed below makes the worker
        // return the full document.
        BasicDBObject q = new BasicDBObject("_id", _id);

        Logger.debug("getDoc: q=" + q);

        OneDocumentRetriever worker = new OneDocumentRetriever(
                (MongoClient)connection.getClient(),
                connection.getCurrentServerShortString(),
                database, collection, q, null,
                handler);

        Future<?> task = immediateBackgroundExecutor.submit(worker);    // TODO ??? which executor?
        registerAssociatedTask(client, task, worker);
        monitorTask(client, worker, task);
    }

    /**
     * Counts the documents matching the query and shows the number in an info dialog. Projection
     * and sort are parsed only so their syntax errors are reported with codes 1 and 2. They are
     * passed to find, but do not change the number that count() returns.
     */
    public void getDocumentCount(final Connection connection,
                                 final String dbName,
                                 final String collName,
                                 final DocsViewControllerCallbacks client,
                                 String query, String projection,
                                 String sort) throws JsonParseException {

        // A one-element array lets the background command write the count and the UiUpdater read
        // it, even though both anonymous classes can only capture effectively final variables.
        final int[] count = { 0 };

        BasicDBObject q = null;
        JsonParserMongoDB jsonParser = new JsonParserMongoDB();
        try {
            if (!query.trim().isEmpty()) {
                q = jsonParser.parse(query);
            }
        } catch (JsonParseException ex) {
            ex.setErrCode(0);
            throw ex;
        }

        BasicDBObject p = null;
        try {
            if (!projection.trim().isEmpty()) {
                p = jsonParser.parse(projection);
            }
        } catch (JsonParseException ex) {
            ex.setErrCode(1);
            throw ex;
        }

        BasicDBObject s = null;
        try {
            if (!sort.trim().isEmpty()) {
                s = jsonParser.parse(sort);
            }
        } catch (JsonParseException ex) {
            ex.setErrCode(2);
            throw ex;
        }

        // Final copies are needed so the anonymous command below can capture the parsed objects.
        final BasicDBObject filterQuery = q;
        final BasicDBObject filterProjection = p;
        final BasicDBObject filterSort = s;

        UpdateCommand statesCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient mongoClient = (MongoClient)connection.getClient();
                DB db = mongoClient.getDB(dbName);
                DBCollection collection = db.getCollection(collName);

                DBCursor cursor = collection.find(filterQuery, filterProjection);
                if (filterSort != null) {
                    cursor = cursor.sort(filterSort);
                }
                // The UiUpdater reads this value only after the command has finished, so the count
                // is set before it is shown.
                count[0] = cursor.count();
            }
        };

        final String errTitle = "Document Count";
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                if (errMsg.isEmpty()) {
                    // Example: a count of 12 is shown as "12 documents found matching your search
                    // criteria".
                    client.showInfoMessage(errTitle, count[0] +
                                    " documents found " + "matching your search criteria");
                } else {
                    client.showErrorMessage(errTitle,
                            "Couldn't determine document count:\n\n" + errMsg);
                }
                client.operationDone();
            }
        };

        runCommand(statesCommand, client, uiUpdater);
        return;
    }


    /**
     * Runs the server's query explanation for the given filter, projection, sort and paging. The
     * single explain document is shown as a query result of type EXPLAIN_RESULT. Parse errors get
     * codes 0, 1 and 2 as in the other query methods.
     */
    public void explain(final Connection connection,
                        final String dbName,
                        final String collName,
                        final DocsViewControllerCallbacks client,
                        String query, String projection,
                        String sort, int from, int limit) throws JsonParseException {

        BasicDBObject q = null;
        JsonParserMongoDB jsonParser = new JsonParserMongoDB();
        try {
            if (!query.trim().isEmpty()) {
                q = jsonParser.parse(query);
            }
        } catch (JsonParseException ex) {
            ex.setErrCode(0);
            throw ex;
        }

        BasicDBObject p = null;
        try {
            if (!projection.trim().isEmpty()) {
                p = jsonParser.parse(projection);
            }
        } catch (JsonParseException ex) {
            ex.setErrCode(1);
            throw ex;
        }

        BasicDBObject s = null;
        try {
            if (!sort.trim().isEmpty()) {
                s = jsonParser.parse(sort);
            }
        } catch (JsonParseException ex) {
            ex.setErrCode(2);
            throw ex;
        }

        final BasicDBObject filterQuery = q;
        final BasicDBObject filterProjection = p;
        final BasicDBObject filterSort = s;

        // When the parsed sort is missing or empty, the sort string kept in the result is cleared.
        // For example, "{}" parses to an empty object and is shown as no sort at all.
        if (filterSort == null || filterSort.size() == 0) {
            sort = "";
        }

        // The result is created on the calling thread, filled by the command in the background,
        // and shown by the UiUpdater. This works because the UiUpdater runs only after the command
        // has finished.
        final QueryResult result = new QueryResultMongo(q, p, s,
                QueryResult.Type.EXPLAIN_RESULT);
        result.setServerDescription(connection.getCurrentServerShortString());
        result.setDatabase(dbName);
        result.setCollection(collName);
        result.setFrom(from);
        result.setLimit(limit);
        result.setQueryString(query);
        result.setProjectionString(projection);
        result.setSortString(sort);

        UpdateCommand statesCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient mongoClient = (MongoClient)connection.getClient();
                DB db = mongoClient.getDB(dbName);
                DBCollection collection = db.getCollection(collName);

                DBCursor cursor = collection.find(filterQuery, filterProjection);

                // An empty sort object is not applied, matching the string clearing above.
                if (filterSort != null && filterSort.size() > 0) {
                    cursor = cursor.sort(filterSort);
                }
                // Only positive skip and limit values are applied; zero or negative values leave
                // the cursor unbounded.
                if (from > 0) {
                    cursor = cursor.skip(from);
                }
                if (limit > 0) {
                    cursor = cursor.limit(limit);
                }
                // explain() asks the server how it would run this cursor's query and returns the
                // plan as a DBObject.
                DBObject explainDBObj = cursor.explain();
                Document explainDoc = MongoConverter.convertToDocument(explainDBObj, "");
                result.addDocument(explainDoc);
            }
        };

        final String errTitle = "Explain Query";
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                if (errMsg.isEmpty()) {
                    client.showResult(result, false);
                } else {
                    client.showErrorMessage(errTitle,
                                "Couldn't retrieve query explanation:\n\n" + errMsg);
                }
                client.operationDone();
            }
        };

        runCommand(statesCommand, client, uiUpdater);
        return;
    }

    /**
     * Shows collStats for one collection as a single document. On success the command itself posts
     * operationDone and showResult to the UI thread, and the UiUpdater handles only the failure
     * case. The success runnable has no isDisposed check.
     */
    public boolean refreshCollectionStats(final Connection connection,
                                          final String dbName,
                                          final String collName,
                                          final DocsViewControllerCallbacks client) {

        UpdateCommand statesCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient mongoClient = (MongoClient)connection.getClient();
                DB db = mongoClient.getDB(dbName);
                DBCollection collection = db.getCollection(collName);

                // getStats runs the collStats command on the server; a server error throws and
                // becomes errMsg.
                CommandResult collStats = collection.getStats();

                final QueryResult statsResult = new QueryResultMongo(null, null, null);
                statsResult.setServerDescription(connection.getCurrentServerShortString());
                statsResult.setDatabase(dbName);
                statsResult.setCollection(collName);

                // Without statistics the result is shown with no documents instead of failing.
                if (collStats != null) {
                    Document statsDoc = MongoConverter.convertToDocument(collStats, "");
                    statsResult.addDocument(statsDoc);
                    statsDoc.setName("(1) {collection stats}");
                }

                // operationDone is called before showResult in this runnable.
                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        client.operationDone();
                        client.showResult(statsResult, false);
                    }
                });
            }
        };

        final String errTitle = "Collection Statistics";
        // Acts only on failure, because success was already reported by the command's own
        // runnable.
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                if (!errMsg.isEmpty()) {
                    client.showErrorMessage(errTitle, errMsg);
                    client.operationDone();
                }
            }
        };

        runCommand(statesCommand, client, uiUpdater);
        return true;
    }

    /**
     * Shows the database's dbStats as one document. It follows the same split as
     * refreshCollectionStats: the command reports success itself, and the UiUpdater handles errors
     * only.
     */
    public boolean refreshDatabaseStats(final Connection connection,
                                        final String dbName,
                                        final DocsViewControllerCallbacks client) {

        UpdateCommand statesCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient mongoClient = (MongoClient)connection.getClient();
                DB db = mongoClient.getDB(dbName);
                CommandResult dbStats = db.getStats();

                final QueryResult statsResult = new QueryResultMongo(null, null, null);
                statsResult.setServerDescription(connection.getCurrentServerShortString());
                statsResult.setDatabase(dbName);
                // The collection name is empty because these statistics cover the whole database.
                statsResult.setCollection("");

                if (dbStats != null) {
                    Document statsDoc = MongoConverter.convertToDocument(dbStats, "");
                    statsResult.addDocument(statsDoc);
                    statsDoc.setName("(1) {database stats}");
                }

                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        client.operationDone();
                        client.showResult(statsResult, false);
                    }
                });
            }
        };

        final String errTitle = "Database Statistics";
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                if (!errMsg.isEmpty()) {
                    client.showErrorMessage(errTitle, errMsg);
                    client.operationDone();
                }
            }
        };

        runCommand(statesCommand, client, uiUpdater);
        return true;
    }

    /**
     * Builds one summary document per collection in the database, with a readable label for each
     * statistic. Each collection costs a separate collStats round trip, all inside the one
     * background command, and the finished result is posted to the UI thread at the end.
     */
    public boolean refreshAllCollectionStats(final Connection connection,
                                             final String dbName,
                                             final DocsViewControllerCallbacks client) {

        UpdateCommand statesCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoConverter mongoConverter = new MongoConverter();

                MongoClient mongoClient = (MongoClient)connection.getClient();
                DB db = mongoClient.getDB(dbName);

                int i = 1;
                final QueryResult statsResult = new QueryResultMongo(null, null, null);
                statsResult.setServerDescription(connection.getCurrentServerShortString());
                statsResult.setDatabase(dbName);
                statsResult.setCollection("All Collections");

                // getCollectionNames asks the server for the list once; the loop then fetches
                // statistics collection by collection.
                for (String collName : db.getCollectionNames()) {

                    Document collStatsDoc = new Document("(" + i + ") {" + collName + "}", "Collection");
                    collStatsDoc.addField(new Field("Collection", FieldType.STRING, collName));
                    // The summary document is added before its statistic fields are filled in, so
                    // a collection whose statistics come back null still appears, with only its
                    // name.
                    statsResult.addDocument(collStatsDoc);

                    DBCollection collection = db.getCollection(collName);
                    CommandResult collStats = collection.getStats();
                    // Each statistic is copied only if the server returned it, so a missing key is
                    // left out rather than shown as null.
                    if (collStats != null) {
                        if (collStats.containsField("count")) {
                            Object val = collStats.get("count");
                            // The field type is derived from the Java type of the returned value,
                            // so sizes keep whatever numeric type the server sent.
                            collStatsDoc.addField(new Field("Count",
                                    mongoConverter.getDatabaseObjectType(val), val));
                        }
                        if (collStats.containsField("size")) {
                            Object val = collStats.get("size");
                            collStatsDoc.addField(new Field("Size",
                                    mongoConverter.getDatabaseObjectType(val), val));
                        }
                        if (collStats.containsField("storageSize")) {
                            Object val = collStats.get("storageSize");
                            collStatsDoc.addField(new Field("Storage Size",
                                    mongoConverter.getDatabaseObjectType(val), val));
                        }
                        if (collStats.containsField("avgObjSize")) {
                            Object val = collStats.get("avgObjSize");
                            collStatsDoc.addField(new Field("Avg Object Size",
                                    mongoConverter.getDatabaseObjectType(val), val));
                        }
                        if (collStats.containsField("nindexes")) {
                            Object val = collStats.get("nindexes");
                            collStatsDoc.addField(new Field("Indexes",
                                    mongoConverter.getDatabaseObjectType(val), val));
                        }
                        if (collStats.containsField("totalIndexSize")) {
                            Object val = collStats.get("totalIndexSize");
                            collStatsDoc.addField(new Field("Index Size",
                                    mongoConverter.getDatabaseObjectType(val), val));
                        }
                        if (collStats.containsField("paddingFactor")) {
                            Object val = collStats.get("paddingFactor");
                            collStatsDoc.addField(new Field("Padding",
                                    mongoConverter.getDatabaseObjectType(val), val));
                        }
                        if (collStats.containsField("systemFlags")) {
                            Object val = collStats.get("systemFlags");
                            collStatsDoc.addField(new Field("System Flags",
                                    mongoConverter.getDatabaseObjectType(val), val));
                        }
                        if (collStats.containsField("userFlags")) {
                            Object val = collStats.get("userFlags");
                            collStatsDoc.addField(new Field("User Flags",
                                    mongoConverter.getDatabaseObjectType(val), val));
                        }
                    }
                }

                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        client.operationDone();
                        client.showResult(statsResult, false);
                    }
                });
            }
        };

        final String errTitle = "All Collection Statistics";
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                if (!errMsg.isEmpty()) {
                    client.showErrorMessage(errTitle, errMsg);
                    client.operationDone();
                }
            }
        };

        runCommand(statesCommand, client, uiUpdater);
        return true;
    }

    /**
     * Lists in-progress server operations with paging, using the legacy $cmd.sys.inprog
     * pseudo-collection. It reads two lists: one with {$all: true}, which also includes idle and
     * system operations, and one without. It counts their entries, works out the skip, then walks
     * both lists in order, skipping and limiting across the pair. Permission problems are
     * collected as warnings rather than failures, so a result is shown even when reading fails.
     */
    public boolean refreshCurrentOps(final Connection connection,
                                     final String dbName,
                                     final DocsViewControllerCallbacks client,
                                     final int from,
                                     final int limit,
                                     final boolean isShowWarnings) {

        // A one-element holder so the background command can set a warning that the UiUpdater
        // later shows.
        final String[] warningMsg = { null };
        // Created outside the command so the UiUpdater can show it after the command has filled
        // it.
        final QueryResult statsResult = new QueryResultMongo(null, null, null);

        UpdateCommand statesCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient mongoClient = (MongoClient)connection.getClient();
                DB db = mongoClient.getDB(dbName);
                DBCollection sys = db.getCollection("$cmd.sys.inprog");

                BasicDBObject q = new BasicDBObject("$all", true);

                DBObject allOps = null;
                DBObject currOps = null;
                // A failure of the $all read is ignored. allOps stays null and is skipped in both
                // loops below.
                try {
                    allOps = sys.findOne(q);
                } catch (MongoException ex) {
                    // no-op
                }
                // A failure of the plain read becomes the warning text instead of an error, so the
                // command still completes normally.
                try {
                    currOps = sys.findOne();
                } catch (MongoException ex) {
                    warningMsg[0] = "Could not read current operations.\n\n" +
                            "Please make sure your user's roles include sufficient privileges" +
                            " to view current operations.\n\n" +
                            "The following database error was reported:\n" + ex.getMessage();
                }

                statsResult.setServerDescription(connection.getCurrentServerShortString());
                statsResult.setDatabase(dbName);
                statsResult.setCollection("Current Operations");
                statsResult.setLimit(limit);
                statsResult.getDocsContainer().setName("Current Operations");

                // Order matters for paging: entries from the $all list come first, then those from
                // the plain list.
                DBObject[] ops = { allOps, currOps };
                // i counts entries seen across both lists and drives both skipping and the
                // displayed number; n counts entries actually added and is checked against limit.
                int i = 0;
                int n = 0;
                int totalOps = 0;

                // Count ops
                for (DBObject opList : ops) {
                    if (opList != null) {
                        if (opList.containsField("inprog")) {
                            Object inprogValue = opList.get("inprog");
                            if (inprogValue instanceof BasicBSONList) {
                                totalOps += ((BasicBSONList)inprogValue).size();
                            }
                        }
                    }
                }
                // The total is recorded before the skip is worked out, so the last-page
                // calculation below uses the full count.
                statsResult.setTotalCount(totalOps);

                // Paginate (skip)

                int skip = from;
                // -1 asks for the last page. Example: 130 operations with limit 50 give skip 80,
                // so operations 81 to 130 are shown.
                if (from == -1) {
                    skip = Math.max(totalOps - limit, 0);
                }
                statsResult.setFrom(skip);

                // Generate paginated view

                for (DBObject opList : ops) {
                    if (opList != null) {
                        if (opList.containsField("inprog")) {
                            Object inprogValue = opList.get("inprog");
                            if (inprogValue instanceof BasicBSONList) {
                                BasicBSONList inprog = (BasicBSONList)inprogValue;
                                totalOps += inprog.size();

                                for (final Object obj : inprog) {
                                    // The limit is checked before the skip, so once n reaches
                                    // limit the loop stops. With limit 0 nothing is added at all.
                                    if (n >= limit) {
                                        break;
                                    }
                                    // Post-increment compares the old value, so exactly skip
                                    // entries are passed over, and the name below uses the 1-based
                                    // position. Example: with skip 80 the first shown operation is
                                    // named (81).
                                    if (i++ < skip) {
                                        continue;
                                    }
                                    // Entries that are not documents still use up a position in i
                                    // but are never added.
                                    if (obj instanceof BSONObject) {
                                        Document op = MongoConverter
                                                .convertToDocument((BSONObject)obj, "");
                                        // Operations are identified by opid instead of _id, which
                                        // is also what killOperation reads back.
                                        op.setIdFieldName("opid");
                                        String opName = "(" + i + ") {" + op.getField("opid");
                                        // An operation's desc value is appended to its display
                                        // name when present.
                                        if (op.hasField("desc")) {
                                            opName += " " + op.getField("desc").getValue().toString();
                                        }
                                        opName += "}";
                                        op.setName(opName);
                                        statsResult.addDocument(op);
                                        ++n;
                                    }
                                }
                            }
                        }
                    }
                }

                // No operations at all and no earlier warning is treated as a likely permission
                // problem and explained to the user.
                if (totalOps == 0 && warningMsg[0] == null) {
                    warningMsg[0] = "Could not read any current operations.\n\n" +
                            "Please make sure your user's roles include sufficient privileges" +
                            " to view current operations.";
                }
            }
        };

        final String errTitle = "Task Monitor";
        UiUpdater uiUpdater = new UiUpdater() {

            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                // Unlike the statistics methods, this updater handles both outcomes. After an
                // error or a warning, showResult still runs with whatever was collected.
                client.operationDone();
                if (!errMsg.isEmpty()) {
                    client.showErrorMessage(errTitle, errMsg);
                }
                // Warnings appear only when the caller asked for them through isShowWarnings;
                // errors are shown regardless.
                if (warningMsg[0] != null && isShowWarnings) {
                    client.showInfoMessage(errTitle, warningMsg[0]);
                }
                client.showResult(statsResult, true);
            }
        };

        runCommand(statesCommand, client, uiUpdater);
        return true;
    }

    /**
     * Sends a kill request for the opid of a document from the current-operations list, using the
     * legacy $cmd.sys.killop pseudo-collection. It returns false without contacting the server
     * when the opid cannot be read as an Integer. On success the command refreshes the client
     * itself; on failure the UiUpdater shows the error and also refreshes.
     */
    public boolean killOperation(final Connection connection,
                                 final String dbName,
                                 final DocsViewControllerCallbacks client,
                                 Document op) {

        final int opid;
        try {
            // Any problem reading the opid (a missing field or a value that is not an Integer) is
            // caught here and turned into a plain false return.
            opid = (Integer)op.getField("opid").getValue();
        } catch (Exception ex) {
            return false;
        }

        UpdateCommand statesCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient mongoClient = (MongoClient)connection.getClient();
                DB db = mongoClient.getDB(dbName);
                DBCollection sys = db.getCollection("$cmd.sys.killop");

                BasicDBObject q = new BasicDBObject("op", opid);

                // The server's reply to the kill request is not examined; completion alone counts
                // as success.
                sys.findOne(q);

                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        client.operationDone();
                        // Refreshing reloads the operation list, so a killed operation disappears
                        // from it.
                        client.refresh();
                    }
                });
            }
        };

        final String errTitle = "Kill Operation";
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                if (!errMsg.isEmpty()) {
                    client.showErrorMessage(errTitle, errMsg);
                    client.operationDone();
                    client.refresh();
                }
            }
        };

        runCommand(statesCommand, client, uiUpdater);
        return true;
    }

    /**
     * Runs the buildinfo command against the admin database and shows the reply as one document.
     * Success is reported by the command's own runnable, failure by the UiUpdater.
     */
    public boolean refreshServerBuildInfo(final Connection connection,
                                          final DocsViewControllerCallbacks client) {

        UpdateCommand statesCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient mongoClient = (MongoClient)connection.getClient();
                DB db = mongoClient.getDB("admin");
                CommandResult buildInfo = db.command("buildinfo");

                final QueryResult statsResult = new QueryResultMongo(null, null, null);
                statsResult.setServerDescription(connection.getCurrentServerShortString());
                statsResult.setDatabase("admin");
                statsResult.setCollection("");

                if (buildInfo != null) {
                    Document statsDoc = MongoConverter.convertToDocument(buildInfo, "");
                    statsResult.addDocument(statsDoc);
                    statsDoc.setName("(1) {server build info}");
                }

                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        client.operationDone();
                        client.showResult(statsResult, false);
                    }
                });
            }
        };

        final String errTitle = "Server Build Info";
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                if (!errMsg.isEmpty()) {
                    client.showErrorMessage(errTitle, errMsg);
                    client.operationDone();
                }
            }
        };

        runCommand(statesCommand, client, uiUpdater);
        return true;
    }

    /**
     * Runs serverStatus against the admin database and shows the reply as one document, with the
     * same success and failure split as the other statistics methods.
     */
    public boolean refreshServerStatus(final Connection connection,
                                       final DocsViewControllerCallbacks client) {

        UpdateCommand statesCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient mongoClient = (MongoClient)connection.getClient();
                DB db = mongoClient.getDB("admin");
                CommandResult serverStatus = db.command(new BasicDBObject("serverStatus", 1));

                final QueryResult statsResult = new QueryResultMongo(null, null, null);
                statsResult.setServerDescription(connection.getCurrentServerShortString());
                statsResult.setDatabase("admin");
                statsResult.setCollection("");

                if (serverStatus != null) {
                    Document statsDoc = MongoConverter.convertToDocument(serverStatus, "");
                    statsResult.addDocument(statsDoc);
                    statsDoc.setName("(1) {server status}");
                }

                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        client.operationDone();
                        client.showResult(statsResult, false);
                    }
                });
            }
        };

        final String errTitle = "Server Status";
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                if (!errMsg.isEmpty()) {
                    client.showErrorMessage(errTitle, errMsg);
                    client.operationDone();
                }
            }
        };

        runCommand(statesCommand, client, uiUpdater);
        return true;
    }

    /**
     * Looks up one index by name among the collection's indexes and shows its description
     * document. With no matching name the result is shown empty and without server, database or
     * collection set, because those setters run only for a match.
     */
    public boolean refreshIndexProperties(final Connection connection,
                                          final String dbName,
                                          final String collName,
                                          final String indexName,
                                          final DocsViewControllerCallbacks client) {

        UpdateCommand statesCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient mongoClient = (MongoClient)connection.getClient();
                DB db = mongoClient.getDB(dbName);
                DBCollection collection = db.getCollection(collName);

                // getIndexInfo returns a description document for each index on the collection,
                // and the loop below compares their "name" values.
                List<DBObject> indexInfos = collection.getIndexInfo();

                final QueryResult statsResult = new QueryResultMongo(null, null, null);

                for (DBObject indexInfo : indexInfos) {
                    if (indexName.equals(indexInfo.get("name"))) {
                        statsResult.setServerDescription(connection.getCurrentServerShortString());
                        statsResult.setDatabase(dbName);
                        statsResult.setCollection(collName);
                        Document statsDoc = MongoConverter.convertToDocument(indexInfo, "");
                        statsResult.addDocument(statsDoc);
                        statsDoc.setName("(1) {index properties}");
                    }
                }

                client.asyncExecOnUiThread(() -> {
                    client.operationDone();
                    client.showResult(statsResult, false);
                });
            }
        };

        final String errTitle = "Index Properties";
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                if (!errMsg.isEmpty()) {
                    client.showErrorMessage(errTitle, errMsg);
                    client.operationDone();
                }
            }
        };

        runCommand(statesCommand, client, uiUpdater);
        return true;
    }


    // === Import/export ===

    public void exportSelectedDocumentsToFile(List<Field> selectedItems,
                                              DocsViewControllerCallbacks client,
                                              String targetFile,
                                              ExportFormat targetFormat, Object formatOptions) {

        // Exports documents already loaded in the view, not a fresh query.
        // extractSelectedDocuments gives a LinkedHashSet, so selection order is kept and a
        // document selected more than once is exported once.
        LinkedHashSet<Document> selectedDocs = extractSelectedDocuments(selectedItems);

        DocumentRetriever exporter;
        // For CSV, formatOptions must be a CsvOptions, because it is cast without a check. Every
        // other format goes to the JSON exporter, which receives the format itself.
        if (targetFormat == ExportFormat.CSV) {
            exporter = new SelectedDocumentsExporterToCsvFile(
                    selectedDocs, null, (CsvOptions)formatOptions, targetFile);
        } else {
            exporter = new SelectedDocumentsExporterToJsonFile(
                    selectedDocs, null, targetFile, targetFormat);
        }
        // The default exporter callbacks show a summary and label the outcome as an export.
        exporter.setCallbacks(createExporterCallbacks(client));

        // Selected-document exports run on immediateBackgroundExecutor, while query-based file
        // exports below use pooledBackgroundExecutor.
        Future<?> task = immediateBackgroundExecutor.submit(exporter);
        registerAssociatedTask(client, task, exporter);
        monitorTask(client, exporter, task);
    }

    /**
     * Exports the result of a query to a file as CSV or JSON, in the background on the pooled
     * executor. The query, projection and sort strings are parsed in one try block. errCode is
     * raised before each parse, so the catch can tag the exception with the input that failed.
     * Example: a broken projection such as "{a:" is reported with code 1.
     */
    public void exportDocumentsToFile(Connection connection, String database, String collection,
                                      DocsViewControllerCallbacks client,
                                      String targetFile,
                                      ExportFormat targetFormat, Object formatOptions,
                                      String query, String projection,
                                      String sort, int skip, int limit) throws JsonParseException {

        BasicDBObject q = null;
        BasicDBObject p = null;
        BasicDBObject s = null;
        int errCode = 0;
        JsonParserMongoDB jsonParser = new JsonParserMongoDB();
        try {
            errCode = 0;
            if (!query.trim().isEmpty()) {
                q = jsonParser.parse(query);
            }
            errCode = 1;
            if (!projection.trim().isEmpty()) {
                p = jsonParser.parse(projection);
            }
            errCode = 2;
            if (!sort.trim().isEmpty()) {
                s = jsonParser.parse(sort);
            }
        } catch (JsonParseException ex) {
            ex.setErrCode(errCode);
            throw ex;
        }

        DocumentRetriever exporter;
        if (targetFormat == ExportFormat.CSV) {
            // For CSV, formatOptions must be a CsvOptions; the cast below is unchecked.
            exporter = new DocumentExporterToCsvFile(
                        (MongoClient)connection.getClient(),
                        connection.getCurrentServerShortString(),
                        database, collection, q, p, s, skip, limit, null, (CsvOptions)formatOptions,
                        targetFile);
        } else {
            exporter = new DocumentExporterToJsonFile(
                        (MongoClient)connection.getClient(),
                        connection.getCurrentServerShortString(),
                        database, collection, q, p, s, skip, limit, null, targetFile, targetFormat);
        }
        exporter.setCallbacks(createExporterCallbacks(client));

        Future<?> task = pooledBackgroundExecutor.submit(exporter);
        registerAssociatedTask(client, task, exporter);
        monitorTask(client, exporter, task);
    }

    /**
     * Default exporter callbacks: a summary message is shown, and the outcome is worded as an
     * export.
     */
    private DocumentRetriever.Callbacks createExporterCallbacks(DocsViewControllerCallbacks client) {
        return createExporterCallbacks(client, true, false);
    }

    /**
     * Builds the callbacks shared by file, clipboard and collection exports. isCopyOperation only
     * changes the wording ("Copy"/"copied" against "Export"/"exported"). showSummaryMessage
     * decides whether the completion message lists counts. Each callback switches to the UI thread
     * and unregisters the task first.
     */
    private DocumentRetriever.Callbacks createExporterCallbacks(
            DocsViewControllerCallbacks client, final boolean showSummaryMessage,
            final boolean isCopyOperation) {

        // Query Handler
        DocumentRetriever.Callbacks handler = new DocumentRetriever.Callbacks() {
            @Override
            public void queryCompleted(final QueryResult result) {
                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeAssociatedTask(client);
                        String msg = "";
                        if (showSummaryMessage) {
                            String warning = result.getWarning();
                            // Guava's isNullOrEmpty treats a null warning and an empty one alike,
                            // so the extra dialog appears only when there is real text. Its title
                            // says CSV Export whatever the operation.
                            if (!Strings.isNullOrEmpty(warning)) {
                                client.showInfoMessage("CSV Export", warning);
                            }
                            // Example: 120 processed with 3 skipped gives "117 document(s)
                            // exported, 3 skipped."; with none skipped the text ends after
                            // "exported.".
                            msg = (result.getDocumentsProcessed() - result.getDocumentsSkipped()) +
                            " document(s) " + ((isCopyOperation)? "copied" : "exported") +
                            ((result.getDocumentsSkipped() == 0)? "." :
                                    ", " + result.getDocumentsSkipped() + " skipped.");
                        }
                        // TODO Hyperlink: Open target directory
                        client.operationDone(((isCopyOperation)? "Copy" : "Export") +
                                " Documents", msg);
                    }
                });
            }

            @Override
            public void queryAborted(QueryResult queryResult) {
                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeAssociatedTask(client);
                        // A cancelled export is reported through operationFailed, with the same
                        // Copy or Export wording as the title.
                        client.operationFailed(((isCopyOperation)? "Copy" : "Export") +
                                " Documents", ((isCopyOperation)? "Copy" : "Export") + " cancelled");
                    }
                });
            }

            @Override
            public void queryFailed(QueryResult queryResult, final String errMsg, boolean isBrokenConnection) {
                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeAssociatedTask(client);
                        client.operationFailed(((isCopyOperation)? "Copy" : "Export") +
                                " Documents", errMsg);
                    }
                });
            }
        };

        return handler;
    }

    /**
     * Callbacks shared by JSON-file and collection imports. Every outcome ends with
     * client.refresh(), so the view shows whatever reached the collection, even after a cancelled
     * or failed import. updateStatus forwards progress lines from the importer to the client on
     * the UI thread.
     */
    private DocumentRetriever.Callbacks createImporterCallbacks(DocsViewControllerCallbacks client) {

        // Query Handler
        DocumentRetriever.Callbacks handler = new DocumentRetriever.Callbacks() {
            @Override
            public void queryCompleted(final QueryResult result) {
                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeAssociatedTask(client);
                        // Example: 50 processed with 2 skipped gives "48 documents imported, 2
                        // skipped."
                        client.operationDone("Import Documents",
                                (result.getDocumentsProcessed() - result.getDocumentsSkipped()) +
                                " documents imported" +
                                ((result.getDocumentsSkipped() == 0)? "." :
                                    ", " + result.getDocumentsSkipped() + " skipped."));
                        // TODO Hyperlink: Open target namespace
                        client.refresh();
                    }
                });
            }

            @Override
            public void queryAborted(final QueryResult result) {
                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeAssociatedTask(client);
                        client.operationFailed("Import Documents", "Import cancelled");
                        client.refresh();
                    }
                });
            }

            @Override
            public void queryFailed(QueryResult result, final String errMsg, boolean isBrokenConnection) {
                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeAssociatedTask(client);
                        client.operationFailed("Import Documents", errMsg);
                        client.refresh();
                    }
                });
            }

            // The status line index is passed through unchanged, so the importer decides which
            // line of the client's status area to update.
            @Override
            public void updateStatus(final String statusMessage, final int statusLineIndex) {
                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        client.updateStatus(statusMessage, statusLineIndex);
                    }
                });
            }
        };

        return handler;
    }

    /**
     * Copies or exports the result of a query in the source collection into another collection,
     * possibly on another connection, as a pooled background task. Parse errors are tagged with
     * codes 0, 1 and 2 as in exportDocumentsToFile. isCopyOperation affects only the wording of
     * the completion and failure messages.
     */
    public void exportDocumentsToCollection(Connection connection, String database,
                                            String collection,
                                            DocsViewControllerCallbacks client,
                                            String query, String projection,
                                            String sort, int skip, int limit,
                                            Connection targetConnection, String targetDatabase,
                                            String targetCollection,
                                            boolean closeTargetConnection,
                                            DocumentInsertionMode documentInsertionMode,
                                            ConnectionManager connectionManager,
                                            boolean isCopyOperation) throws JsonParseException {

        BasicDBObject q = null;
        BasicDBObject p = null;
        BasicDBObject s = null;
        int errCode = 0;
        JsonParserMongoDB jsonParser = new JsonParserMongoDB();
        try {
            errCode = 0;
            if (!query.trim().isEmpty()) {
                q = jsonParser.parse(query);
            }
            errCode = 1;
            if (!projection.trim().isEmpty()) {
                p = jsonParser.parse(projection);
            }
            errCode = 2;
            if (!sort.trim().isEmpty()) {
                s = jsonParser.parse(sort);
            }
        } catch (JsonParseException ex) {
            ex.setErrCode(errCode);
            throw ex;
        }

        // The target connection, insertion mode and connection manager are passed straight to the
        // exporter, which does the writing.
        DocumentExporterToCollection exporter = new DocumentExporterToCollection(
                (MongoClient)connection.getClient(),
                connection.getCurrentServerShortString(),
                database, collection, q, p, s, skip, limit, targetConnection,
                targetDatabase, targetCollection, closeTargetConnection, documentInsertionMode,
                null, connectionManager);
        exporter.setCallbacks(createExporterCallbacks(client, true, isCopyOperation));

        Future<?> task = pooledBackgroundExecutor.submit(exporter);
        registerAssociatedTask(client, task, exporter);
        monitorTask(client, exporter, task);
    }

    public void exportSelectedDocumentsToCollection(List<Field> selectedItems,
                                                    DocsViewControllerCallbacks client,
                                                    Connection targetConnection,
                                                    String targetDatabase,
                                                    String targetCollection,
                                                    DocumentInsertionMode documentInsertionMode,
                                                    ConnectionManager connectionManager) {

        // Only documents already in the view are sent; the source collection is not queried again.
        Collection<Document> selectedDocs = extractSelectedDocuments(selectedItems);

        SelectedDocumentsExporterToCollection exporter = new SelectedDocumentsExporterToCollection(
                selectedDocs, targetConnection, targetDatabase, targetCollection, true,
                documentInsertionMode, null, connectionManager);

        exporter.setCallbacks(createExporterCallbacks(client));

        Future<?> task = pooledBackgroundExecutor.submit(exporter);
        registerAssociatedTask(client, task, exporter);
        monitorTask(client, exporter, task);
    }

    /**
     * Exports the result of a query to the clipboard as CSV or JSON. The shell is passed to the
     * exporter for clipboard access. Parse errors are tagged like the file export, and CSV again
     * needs a CsvOptions in formatOptions.
     */
    public void exportDocumentsToClipboard(Connection connection, String database, String collection,
                                           DocsViewControllerCallbacks client, ExportFormat format,
                                           Object formatOptions,
                                           String query, String projection, String sort,
                                           int skip, int limit, Shell shell) throws JsonParseException {

        BasicDBObject q = null;
        BasicDBObject p = null;
        BasicDBObject s = null;
        int errCode = 0;

        try {
            JsonParserMongoDB jsonParser = new JsonParserMongoDB();
            errCode = 0;
            if (!query.trim().isEmpty()) {
                q = jsonParser.parse(query);
            }
            errCode = 1;
            if (!projection.trim().isEmpty()) {
                p = jsonParser.parse(projection);
            }
            errCode = 2;
            if (!sort.trim().isEmpty()) {
                s = jsonParser.parse(sort);
            }

        } catch (JsonParseException ex) {
            ex.setErrCode(errCode);
            throw ex;
        }

        DocumentRetriever exporter;
        if (format == ExportFormat.CSV) {
            exporter = new DocumentExporterToCsvClipboard(
                    (MongoClient)connection.getClient(),
                    connection.getCurrentServerShortString(),
                    database, collection, q, p, s, skip, limit, null, (CsvOptions)formatOptions, shell);
        } else {
            exporter = new DocumentExporterToJsonClipboard(
                    (MongoClient)connection.getClient(),
                    connection.getCurrentServerShortString(),
                    database, collection, q, p, s, skip, limit, null, format, shell);
        }
        exporter.setCallbacks(createExporterCallbacks(client));

        // Clipboard exports use immediateBackgroundExecutor, unlike file and collection exports,
        // which use the pooled one.
        Future<?> task = immediateBackgroundExecutor.submit(exporter);
        registerAssociatedTask(client, task, exporter);
        monitorTask(client, exporter, task);
    }

    public void importDocumentsFromJsonFile(Connection connection, String targetDatabase,
                                            String targetCollection,
                                            DocsViewControllerCallbacks client, String jsonFile,
                                            DocumentInsertionMode documentInsertionMode) {

        // The importer receives the whole Connection rather than a MongoClient and does its own
        // database work.
        DocumentImporterFromJsonFile importer = new DocumentImporterFromJsonFile(connection,
                jsonFile, targetDatabase, targetCollection, documentInsertionMode, null);
        importer.setCallbacks(createImporterCallbacks(client));

        Future<?> task = pooledBackgroundExecutor.submit(importer);
        registerAssociatedTask(client, task, importer);
        monitorTask(client, importer, task);
    }

    /**
     * Checks a JSON file without touching any database. The completion message reports how many
     * documents were read; there is no skipped count as in imports.
     */
    public void validateJsonFile(String jsonFile, DocsViewControllerCallbacks callbackClient) {

        JsonValidatorRunnable validator = new JsonValidatorRunnable(jsonFile);
        validator.setCallbacks(new DocumentRetriever.Callbacks() {

            @Override
            public void queryCompleted(QueryResult result) {
                callbackClient.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeAssociatedTask(callbackClient);
                        callbackClient.operationDone("Validate JSON",
                                (result.getDocumentsProcessed()) + " documents validated");
                    }
                });
            }

            @Override
            public void queryAborted(QueryResult result) {
                callbackClient.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeAssociatedTask(callbackClient);
                        callbackClient.operationFailed("Validate JSON", "Validation cancelled");
                    }
                });
            }

            @Override
            public void queryFailed(QueryResult result, String errMsg, boolean isBrokenConnection) {
                callbackClient.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeAssociatedTask(callbackClient);
                        callbackClient.operationFailed("Validate JSON", errMsg);
                    }
                });
            }

        });

        // Validation is registered and monitored like any other background task, so it is tracked
        // through the same task registration as imports.
        Future<?> task = pooledBackgroundExecutor.submit(validator);
        registerAssociatedTask(callbackClient, task, validator);
        monitorTask(callbackClient, validator, task);
    }

    /**
     * Imports documents from clipboard text into a collection and also adds the imported documents
     * to the current view. The view is updated on completion, abort and failure alike, so
     * documents written before a cancel or an error still appear. It returns true once the task is
     * queued.
     */
    public boolean importDocumentsFromClipboard(Connection connection,
                                                String targetDatabase,
                                                String targetCollection,
                                                String cbText,
                                                final DocsViewControllerCallbacks client,
                                                ExportFormat format,
                                                DocumentInsertionMode documentInsertionMode) {

        DocumentImporterFromClipboard importer = new DocumentImporterFromClipboard(cbText,
                 documentInsertionMode, connection, targetDatabase, targetCollection, null);
        importer.setCallbacks(new DocumentRetriever.Callbacks() {

            // Gives each imported document the same "(index) {_id : value}" display name that
            // addDocument uses, appends it to the client's container, and then notifies the client
            // once, focused on the first document.
            private void addDocumentsToView(QueryResult result) {
                List<Document> importedDocs = result.getDocsContainer().getDocuments();
                // Nothing was imported, so the view is left untouched and no change notification
                // is sent.
                if (importedDocs.size() == 0) {
                    return;
                }
                MongoConverter mongoConverter = new MongoConverter();
                Document focusDoc = importedDocs.get(0);
                for (Document doc : result.getDocsContainer().getDocuments()) {
                     // Modify doc name
                    doc.setName("(" + client.incLastDocIndex() + ") {_id : " +
                         mongoConverter.convertToDisplayString(doc.getIdField()) + "}");

                     // Add to internal model + view
                    client.getContainer().addDocument(doc);
                }

                // Update view
                // TODO - Fix: to refresh view and set empty view to false
                client.docsContainerChanged(focusDoc);
            }

            @Override
            public void queryCompleted(final QueryResult result) {
                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeAssociatedTask(client);
                        client.operationDone("Import Documents",
                                (result.getDocumentsProcessed() - result.getDocumentsSkipped()) +
                                " documents imported" +
                                ((result.getDocumentsSkipped() == 0)? "." :
                                    ", " + result.getDocumentsSkipped() + " skipped."));
                        // The summary is shown first, then the documents are added to the view.
                        addDocumentsToView(result);
                        // TODO Hyperlink: Open target namespace
                    }
                });
            }

            @Override
            public void queryAborted(final QueryResult result) {
                client.asyncExecOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeAssociatedTask(client);
                        client.operationFailed("Import Documents", "Import cancelled");
                        addDocumentsToView(result);
                    }
                });
            }

            @Override
            public void queryFailed(QueryResult result, final String errMsg, boolean isBrokenConnection) {
                // Only this failure path goes through Display.getDefault() and checks isDisposed.
                // The other two callbacks use client.asyncExecOnUiThread without that check.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        removeAssociatedTask(client);
                        if (client.isDisposed()) {
                            return;
                        }

                        client.operationFailed("Import Documents", errMsg);
                        addDocumentsToView(result);
                    }
                });
            }
        });

        Future<?> task = immediateBackgroundExecutor.submit(importer);
        registerAssociatedTask(client, task, importer);
        monitorTask(client, importer, task);
        return true;
    }

    public void importDocumentsFromCollection(Connection connection,
                                              String database, String collection,
                                              DocsViewControllerCallbacks client,
                                              Connection sourceConnection,
                                              String sourceDatabase, String sourceCollection,
                                              DocumentInsertionMode documentInsertionMode,
                                              ConnectionManager connectionManager) {

        // The source server's short description is read on the calling thread and passed along
        // separately from the source connection.
        DocumentImporterFromCollection importer = new DocumentImporterFromCollection(
                connection, database, collection,
                sourceConnection, sourceConnection.getCurrentServerShortString(),
                sourceDatabase, sourceCollection, documentInsertionMode, null, connectionManager);
        importer.setCallbacks(createImporterCallbacks(client));

        Future<?> task = pooledBackgroundExecutor.submit(importer);
        registerAssociatedTask(client, task, importer);
        monitorTask(client, importer, task);
    }

    /**
     * Parses the JSON only to validate it, passing true as the parser's second argument. It
     * returns true whenever parsing succeeds; invalid input surfaces as the thrown
     * JsonParseException, never as false.
     */
    public boolean validateJson(String json) throws JsonParseException {
        JsonParserMongoDB jsonParser = new JsonParserMongoDB();
        jsonParser.parse(json, true);
        return true;
    }

    /**
     * Serializes one field with the Mongo JSON serializer, using the given option, and returns
     * only the text part of the result.
     */
    public String serializeFieldToJson(Field field, SerializationOption serializationOption) {
        return new MongoConverter().getJsonSerializer().serialize(field, serializationOption).text;
    }

    // TODO: rewrite to use "CommandDispatcher.runCommand(callable, uiUpdater)"?

    public void syncDocumentsTo(final List<SyncPair> docPairs, final List<Object> removeDocs,
                                final SyncLocation syncSource, final boolean isRetainDocId,
                                final Connection fromConnection, final String fromDatabaseName, final String fromCollectionName,
                                final Connection toConnection, final String toDatabaseName, final String toCollectionName,
                                final DocsViewControllerCallbacks client, final boolean isShowSummary, final boolean isUpdateUI) {

        // Hands the whole synchronization to DocumentsSynchronizer. The UiUpdater afterwards reads
        // its counters: documents synced, documents removed and _id clashes. Unlike the other
        // commands, this one is wrapped by CommandDispatcher.prepareCommand and submitted to
        // immediateBackgroundExecutor here, so it can be registered and monitored as a task like
        // retrievals.
        final DocumentsSynchronizer copyCommand = new DocumentsSynchronizer(docPairs, removeDocs, syncSource, isRetainDocId,
                fromConnection, fromDatabaseName, fromCollectionName,
                toConnection, toDatabaseName, toCollectionName);

        UiUpdater uiUpdater = new UiUpdater() {

            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }

                // Only the first getNumSyncedDocs pairs are examined, so pairs are taken to be
                // processed in list order. Each pair flagged as succeeded has its partner row
                // replaced in the sync view.
                for (int i = 0; i < copyCommand.getNumSyncedDocs(); i++) {
                    SyncPair syncPair = docPairs.get(i);
                    if (syncPair.succeeded) {
                        // The id on the sync source side replaces the partner on the other side.
                        // Example: with SOURCE, the left id is used and the right id names the
                        // partner being replaced.
                        Object docId = syncSource == SyncLocation.SOURCE ?
                                docPairs.get(i).leftDocId : docPairs.get(i).rightDocId;
                        client.getSyncViewContainer().replacePartnerDocument(docId, syncSource,
                                syncSource == SyncLocation.SOURCE ?
                                        docPairs.get(i).rightDocId : docPairs.get(i).leftDocId);
                    }
                }
                // Removed documents lived on the side opposite the sync source, so their rows are
                // removed from that side.
                for (int i = 0; i < copyCommand.getNumRemovedDocs(); i++) {
                    Object docId = removeDocs.get(i);
                    client.getSyncViewContainer().removeRow(docId, syncSource.getOppositeLocation());
                }
                boolean needsRefresh = false;

                // After any removal, a full refresh is used instead of per-document updates.
                // Otherwise, and only on success, the differences are recomputed for each pair
                // that succeeded.
                if (isUpdateUI) {
                    if (copyCommand.getNumRemovedDocs() > 0) {
                        needsRefresh = true;
                    } else {
                        if (errMsg.isEmpty()) {
                            for (int i = 0; i < copyCommand.getNumSyncedDocs(); i++) {
                                SyncPair syncPair = docPairs.get(i);
                                if (syncPair.succeeded) {
                                    client.getSyncViewContainer().refreshDifferenceForDocument(
                                            syncSource == SyncLocation.SOURCE ?
                                                    syncPair.leftDocId : syncPair.rightDocId,
                                            syncSource);
                                }
                            }
                        }
                    }
                }
                if (!errMsg.isEmpty()) {
                    needsRefresh = true;    // TODO - change to false once refresh document or
                                            // refresh affected element can be executed.
                }

                // _id clashes are added to errMsg, so the operation is reported as failed.
                // Example: 2 clashes while syncing from SOURCE adds "2 documents couldn't be
                // synchronized ... already existed in the target collection."
                if (copyCommand.getNumIdClashes() > 0) {
                    errMsg += (errMsg.isEmpty()? "" : "\n\n") +
                        copyCommand.getNumIdClashes() +
                            StringHelpers.pluralise(" document", copyCommand.getNumIdClashes()) +
                            " couldn't be synchronized because another document with the same _id\n" +
                            "already existed in the " +
                            ((SyncLocation.TARGET.equals(syncSource))? "source" : "target") + " collection.";
                }

                String msg = "";
                // A summary line is built only when more than one pair was involved; removals add
                // a second line in either case.
                if (docPairs.size() > 1) {
                    msg = "Synchronized " + numDocsChanged +
                            StringHelpers.pluralise(" document", numDocsChanged) + " from " +
                            ((syncSource == SyncLocation.SOURCE)? "source to target." : "target to source.");
                }
                if (copyCommand.getNumRemovedDocs() > 0) {
                    msg += "\nRemoved " + copyCommand.getNumRemovedDocs() +
                            ((syncSource == SyncLocation.SOURCE)? " target-only" : " source-only") +
                            StringHelpers.pluralise(" document", copyCommand.getNumRemovedDocs());
                }

                // On success the summary is shown only when isUpdateUI is set, the message is not
                // empty, and the caller asked for it or clashes occurred. On failure the error and
                // the summary are shown together.
                if (errMsg.isEmpty()) {
                    client.operationDone();
                    if (needsRefresh) {
                        client.refresh();
                    }
                    if (isUpdateUI) {
                        if (!msg.isEmpty()) {
                            if (isShowSummary || copyCommand.getNumIdClashes() > 0) {
                                client.showInfoMessage("Synchronized Documents", msg);
                            }
                        }
                    }
                } else {
                    client.operationFailed("Failed to synchronize document",
                            errMsg + "\n\n" + msg);
                    if (needsRefresh) {
                        client.refresh();
                    }
                }
            }
        };

        // prepareCommand wraps the synchronizer and the updater into one Runnable. The
        // synchronizer, not the Future, is registered as the task's associated worker.
        Runnable worker = CommandDispatcher.prepareCommand(
                copyCommand, client, uiUpdater);
        Future<?> task = immediateBackgroundExecutor.submit(worker);
        registerAssociatedTask(client, task, copyCommand);
        monitorTask(client, copyCommand, task);
    }

    /**
     * Copies one field's value from a document in the source collection into the document
     * destinationDocId in the target collection, at the same dotted path, with a $set. The returns
     * before the command add no message and do not end any operation, and nothing is written when
     * the value cannot be found in the source document.
     */
    public void syncFieldTo(final Field field, final SyncLocation destination, final Object destinationDocId,
                            final Connection fromConnection, final String fromDatabaseName, final String fromCollectionName,
                            final Connection toConnection, final String toDatabaseName, final String toCollectionName,
                            final DocsViewControllerCallbacks client, final boolean isUpdateUI) {

        Document document = field.getDocRoot();
        if (document == null) {
            return;
        }
        final MongoConverter mongoConverter = new MongoConverter();
        final Object id = document.getRawIdValue(mongoConverter);
        if (id == null) {
            return;
        }

        UpdateCommand copyCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient sourceClient = (MongoClient)fromConnection.getClient();
                DB sourceDb = sourceClient.getDB(fromDatabaseName);
                DBCollection sourceColl = sourceDb.getCollection(fromCollectionName);

                // The legacy findOne(Object) looks the document up by _id, using the id of the
                // field's own root document on the source side.
                DBObject obj = sourceColl.findOne(id);

                if (obj != null) {

                    Object value = obj;
                    List<String> pathSegmentNames = field.getPathNameAsList();
                    boolean successfullyExtractedValue = true;
                    // Walks down the fetched document one path segment at a time. Lists are
                    // BSONObjects whose keys are index strings, so a segment such as "1" reaches
                    // an array element. Example: path [a, b] on {a: {b: 3}} gives 3, while on {a:
                    // 5} it stops at b because 5 is not a BSONObject.
                    for (int i = 0; i < pathSegmentNames.size(); i++) {
                        if (value instanceof BSONObject) {
                            BSONObject bsonObject = (BSONObject) value;
                            String pathSegmentName = pathSegmentNames.get(i);
                            value = bsonObject.get(pathSegmentName);
                        } else {
                            successfullyExtractedValue = false;
                            break;
                        }
                    }

                    // A missing or null value leaves the target untouched and sets numDocsChanged
                    // to 0, without raising an error.
                    if (successfullyExtractedValue && value != null) {
                        MongoClient targetClient = (MongoClient)toConnection.getClient();
                        DB targetDb = targetClient.getDB(toDatabaseName);
                        DBCollection targetColl = targetDb.getCollection(toCollectionName);

                        // Update field
                        // TODO - when updating element this doesn't work (should update whole array?)
                        // TODO - implement $positional operator (array case)
                        WriteResult result = targetColl.update(
                                new BasicDBObject("_id", destinationDocId),
                                new BasicDBObject("$set",
                                        new BasicDBObject(field.getPathName(), value)),
                                false, false, WriteConcern.ACKNOWLEDGED);

                        // getN reports the server's count for this single-document update.
                        numDocsChanged = result.getN();
                    } else {
                        numDocsChanged = 0;
                    }
                } else {
                    numDocsChanged = 0;
                }
            }
        };

        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                // operationDone comes before the error handling, so the busy state ends before any
                // dialog opens.
                client.operationDone();
                if (!errMsg.isEmpty()) {
                    client.operationFailed("Failed to copy field", errMsg);
                    client.refresh();
                } else if (isUpdateUI) {
                    // Only the copied field's difference is recomputed, followed by a general
                    // container-changed notification with no focus document.
                    client.getSyncViewContainer().refreshDifferenceForField(field);
                    client.docsContainerChanged(null);
                }
            }
        };

        runCommand(copyCommand, client, uiUpdater);
    }

    /**
     * Copies several array elements from the source document to the same paths in the target
     * document, with one $set per element, in list order. The first element's root supplies the
     * _id used to read the source. Elements whose value cannot be found are skipped without an
     * error.
     */
    public void syncArrayElementsTo(final List<Field> arrayElements, final SyncLocation destination,
                                    final Object destinationDocId,
                                    final Connection fromConnection, final String fromDatabaseName, final String fromCollectionName,
                                    final Connection toConnection, final String toDatabaseName, final String toCollectionName,
                                    final DocsViewControllerCallbacks client, final boolean isUpdateUI) {

        // Assumption: Array elements always belong to the same document
        if (arrayElements.isEmpty()) {
            return;
        }
        // The first element's root stands for all of them, in line with the assumption stated
        // above.
        Document document = arrayElements.get(0).getDocRoot();
        if (document == null) {
            return;
        }
        final MongoConverter mongoConverter = new MongoConverter();
        final Object id = document.getRawIdValue(mongoConverter);
        if (id == null) {
            return;
        }

        UpdateCommand copyCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient sourceClient = (MongoClient)fromConnection.getClient();
                DB sourceDb = sourceClient.getDB(fromDatabaseName);
                DBCollection sourceColl = sourceDb.getCollection(fromCollectionName);

                // One source read serves every element; the values are all taken from this single
                // snapshot.
                DBObject obj = sourceColl.findOne(id);

                if (obj == null) {
                    numDocsChanged = 0;
                } else {
                    for (Field field : arrayElements) {

                        Object value = obj;
                        List<String> pathSegmentNames = field.getPathNameAsList();
                        boolean successfullyExtractedValue = true;
                        for (int i = 0; i < pathSegmentNames.size(); i++) {
                            if (value instanceof BSONObject) {
                                BSONObject bsonObject = (BSONObject) value;
                                String pathSegmentName = pathSegmentNames.get(i);
                                value = bsonObject.get(pathSegmentName);
                            } else {
                                successfullyExtractedValue = false;
                                break;
                            }
                        }

                        if (successfullyExtractedValue && value != null) {
                            MongoClient targetClient = (MongoClient) toConnection.getClient();
                            DB targetDb = targetClient.getDB(toDatabaseName);
                            DBCollection targetColl = targetDb.getCollection(toCollectionName);

                            // Update field
                            WriteResult result = targetColl.update(
                                    new BasicDBObject("_id", destinationDocId),
                                    new BasicDBObject("$set",
                                            new BasicDBObject(field.getPathName(), value)),
                                    false, false, WriteConcern.ACKNOWLEDGED);

                            // numDocsChanged is reassigned for each element, so after the loop it
                            // reflects the last element handled.
                            numDocsChanged = result.getN();
                        } else {
                            numDocsChanged = 0;
                        }
                    }
                }
            }
        };

        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                client.operationDone();
                if (!errMsg.isEmpty()) {
                    client.operationFailed("Failed to copy array elements", errMsg);
                    client.refresh();
                } else if (isUpdateUI) {
                    // Each copied element's difference is recomputed separately before the single
                    // container notification.
                    for (Field field : arrayElements) {
                        client.getSyncViewContainer().refreshDifferenceForField(field);
                    }
                    client.docsContainerChanged(null);
                }
            }
        };

        runCommand(copyCommand, client, uiUpdater);
    }

    /**
     * Deletes one document by its _id. It returns false only when the document has no _id;
     * otherwise the outcome comes through the UiUpdater, which removes the document from the view
     * only after the server confirms the delete.
     */
    public boolean deleteDocument(final Connection connection,
                                  final String dbName,
                                  final String collName,
                                  final DocsViewControllerCallbacks client,
                                  final Document document) {

        MongoConverter mongoConverter = new MongoConverter();
        final Object id = document.getRawIdValue(mongoConverter);
        if (id == null) {
            client.showErrorMessage("Failed to delete document",
                    "_id field is currently excluded.");
            return false;
        }
        final BasicDBObject q = new BasicDBObject("_id", id);

        Logger.debug(q);

        UpdateCommand deleteCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient client = (MongoClient)connection.getClient();
                DB db = client.getDB(dbName);
                DBCollection collection = db.getCollection(collName);

                WriteResult result = collection.remove(q, WriteConcern.ACKNOWLEDGED);
                numDocsChanged = result.getN();
                // A delete that removes nothing, for example because the document is already gone,
                // is turned into an error. The document then stays in the view.
                if (numDocsChanged < 1)
                    throw new IllegalStateException("No document deleted");
            }
        };

        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                if (errMsg.isEmpty()) {
                    // A sync view removes the document through its own method; any other client
                    // removes it from its document container.
                    if (client instanceof SyncViewContainer) {
                        ((SyncViewContainer)client).removeDocument(document);
                    } else {
                        client.getContainer().removeDocument(document);
                    }
                    client.docsContainerChanged(null);
                } else {
                    client.showErrorMessage("Failed to delete document", errMsg);
                }
                client.operationDone();
            }
        };

        runCommand(deleteCommand, client, uiUpdater);
        return true;
    }

    /**
     * Sets a value at a path built from root, the entries of fieldPath from pathOffset on, and the
     * field's name. The mode decides which documents change: the current one, the current query's
     * results, or all documents. In current-document mode it walks the local tree along the path.
     * If it meets a value that is not an object, it first overwrites that value with an empty
     * object, after confirmation, so the nested $set has somewhere to go. Returns false on a
     * missing _id, a refused confirmation or an invalid current query.
     */
    public boolean addNewValue(final Connection connection,
                               final String dbName,
                               final String collName,
                               final DocsViewControllerCallbacks client,
                               final Field root, final List<Field> fieldPath, final int pathOffset,
                               final Field field, final MultiOption multiOption,
                               String currQuery, Function<Field,Boolean> overwriteConfirmCallback) {

        final String msgTitle = "Set Value";

        Object id = root.getRawDocIdValue(new MongoConverter());
        if (id == null) {
            String errMsg = "_id field is currently excluded.";
            client.showErrorMessage(msgTitle, errMsg);
            Logger.debug("addNewValue: " + errMsg + ": " + root.getPathName());
            return false;
        }
        final BasicDBObject idQuery = new BasicDBObject("_id", id);

        // For the current document: if an element on the path isn't an object,
        // it is first overwritten with an empty object (after confirmation).

        int sz = fieldPath.size();
        boolean overwrite = false;
        BasicDBObject uOverwrite = null;
        // The overwrite walk runs only in current-document mode; the multi-document modes never
        // replace intermediate values.
        if (multiOption == MultiOption.CURRENT_DOCUMENT) {
            Field curr = root;
            for (int i = pathOffset; i < sz; i++) {
                Field pathField = fieldPath.get(i);
                Field next = null;
                // Objects are followed by child name and arrays by element name. An array without
                // that element, or a scalar, marks the position for overwrite.
                if (curr instanceof ObjectField) {
                    next = curr.getField(pathField.getName());
                } else if (curr instanceof ArrayField) {
                    next = ((ArrayField)curr).getElement(pathField.getName());
                    if (next == null) {
                        overwrite = true;
                    }
                } else {
                    overwrite = true;
                }
                // A missing child of an object ends the walk without an overwrite. curr stays on
                // that object, and the $set below creates the missing levels. Example: root {}
                // with path [a, b] ends at the root and writes "a.b.<name>" directly.
                if (overwrite || next == null) {
                    break;
                }
                curr = next;
            }
            // A walk that ends on a non-object also needs an overwrite. Example: root {a: 5}, path
            // [a] and field x give {$set: {a: {}}} first, then {$set: {"a.x": value}}.
            if (curr != null && !(curr instanceof ObjectField)) {
                overwrite = true;
            }
            if (overwrite) {
                // With no callback the overwrite goes ahead unasked. A refused confirmation
                // returns before anything is sent to the server.
                if (overwriteConfirmCallback != null && ! overwriteConfirmCallback.apply(curr)) {
                    // Failed to get confirmation: abort
                    return false;
                }
                // The value found at curr's path, whether a scalar or an array, is replaced by an
                // empty object, which removes its old content.
                uOverwrite = new BasicDBObject("$set",
                        new BasicDBObject(curr.getPathName(), new BasicDBObject()));
            }
        }

        // Example: root path "cfg", remaining path segment "net" and field "port" give
        // "cfg.net.port". An empty root path adds no leading dot. Entries of fieldPath before
        // pathOffset are not used.
        StringBuilder pathNameBuilder = new StringBuilder();
        String rootPathName = root.getPathName();
        if (!rootPathName.isEmpty()) {
            pathNameBuilder.append(rootPathName).append('.');
        }
        for (int i = pathOffset; i < sz; i++) {
            Field pathField = fieldPath.get(i);
            pathNameBuilder.append(pathField.getName()).append('.');
        }
        pathNameBuilder.append(field.getName());
        final String pathName = pathNameBuilder.toString();

        Object fieldValue = field.getValue();

        BasicDBObject q;
        final boolean isMultiUpdate;

        switch (multiOption) {
            case CURRENT_DOCUMENT:

                // Non-multi update query
                q = new BasicDBObject("_id", id);
                isMultiUpdate = false;
                break;

            case RESULT_SET:

                // The current query is parsed again here; an invalid query stops the operation
                // with an error dialog.
                try {
                    q = new JsonParserMongoDB().parse(currQuery);
                }
                catch (JsonParseException ex) {
                    client.showErrorMessage(msgTitle, "Current query is invalid:\n" +
                            currQuery);
                    return false;
                }
                // Restricts the update to documents of the current query that already have the
                // path, keeping the query's own condition on the path.
                q = new BasicDBObject("$and", Arrays.asList(q, new BasicDBObject(pathName, new BasicDBObject("$exists", 1))));
                isMultiUpdate = true;
                break;

            case ALL_DOCUMENTS:

                // Only documents that already have the path are updated, so documents lacking it
                // are left alone in all-documents mode.
                q = new BasicDBObject(pathName, new BasicDBObject("$exists", 1));
                isMultiUpdate = true;
                break;

            default:

                isMultiUpdate = false;
                q = null;
                break;
        }
        final BasicDBObject uOverwriteAsObject = uOverwrite;
        final BasicDBObject q2 = q;
        final BasicDBObject u2 = new BasicDBObject("$set",
                new BasicDBObject(pathName, fieldValue));

        UpdateCommand updateCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient client = (MongoClient)connection.getClient();
                DB db = client.getDB(dbName);
                DBCollection collection = db.getCollection(collName);

                // The overwrite is sent first and always targets the current document by _id. It
                // must precede the $set, because a nested $set cannot pass through a scalar.
                if (uOverwriteAsObject != null) {
                    Logger.debug("q=" + idQuery.toString());
                    Logger.debug("u=" + uOverwriteAsObject.toString());
                    WriteResult result = collection.update(idQuery, uOverwriteAsObject, false, false,
                            WriteConcern.ACKNOWLEDGED);
                    Logger.debug(result.toString());
                }

                Logger.debug("q=" + q2.toString());
                Logger.debug("u=" + u2.toString());
                // multi is true for the result-set and all-documents modes, so those update every
                // matching document.
                WriteResult result = collection.update(q2, u2, false, isMultiUpdate,
                        WriteConcern.ACKNOWLEDGED);
                numDocsChanged = result.getN();
                Logger.debug(result.toString());
                // Zero changed documents is an error in every mode. Example: in all-documents
                // mode, a path that no document has yet matches nothing and is reported as a
                // failure.
                if (numDocsChanged < 1) {
                    throw new IllegalStateException("New value could not be written into document");
                }
            }
        };

        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                // Multi updates report the count and reload the whole view. A single update
                // reloads only the affected document. A failure also refreshes everything, since
                // the overwrite may already have been applied.
                if (errMsg.isEmpty()) {
                    if (isMultiUpdate) {
                        client.showInfoMessage(msgTitle, "Value updated for " + pathName +
                                " in " + numDocsChanged +
                                ((numDocsChanged == 1)? " document." : " documents."));

                        // TODO - use normalized path?
                        client.operationDone();
                        client.refresh();
                    } else {
                        client.refreshDocument(root.getDocRoot());
                        client.operationDone();
                    }
                } else {

                    client.showErrorMessage(msgTitle, errMsg);
                    client.operationDone();
                    client.refresh();
                }
            }
        };

        runCommand(updateCommand, client, uiUpdater);    // TODO - Integrate into command dispatcher?
        return true;
    }

    /**
     * Replaces the value of an existing field with a $set on its dotted path, in the current
     * document, in the current query's results, or in all documents that have the field. The
     * top-level _id is refused because it cannot be changed. Returns false when the field, its
     * parent, the _id or the current query is missing or invalid.
     */
    public boolean editValue(final Connection connection,
                             final String dbName,
                             final String collName,
                             final DocsViewControllerCallbacks client,
                             final Field field, String currQuery, Object newFieldValue,
                             final MultiOption multiOption) {

        final String msgTitle = "Edit Value";

        if (field == null) {
            client.showErrorMessage(msgTitle, "No field found to edit");
            Logger.error("No field found to edit");
            return false;
        }
        final String pathName = field.getPathName();
        final Field parent = field.getParent();
        if (parent == null) {
            client.showErrorMessage(msgTitle, "Field has no parent");
            Logger.error("edit value: field has no parent");
            return false;
        }
        // Only the top-level _id is blocked; a nested field that happens to be called _id can
        // still be edited.
        if (field.isTopLevelField()) {
            if (field.getName().equals("_id")) {
                client.showErrorMessage(msgTitle, "_id field cannot be changed");
                return false;
            }
        }

        MongoConverter mongoConverter = new MongoConverter();
        Object id = parent.getRawDocIdValue(mongoConverter);
        if (id == null) {
            client.showErrorMessage(msgTitle, "_id field is currently excluded.");
            Logger.error("edit value: document has no ID");
            return false;
        }
        BasicDBObject q = null;
        final boolean isMultiUpdate;

        switch (multiOption) {
            case CURRENT_DOCUMENT:

                // Non-multi update query
                q = new BasicDBObject("_id", id);
                isMultiUpdate = false;
                break;

            case RESULT_SET:

                try {
                    q = new JsonParserMongoDB().parse(currQuery);
                }
                catch (JsonParseException ex) {
                    client.showErrorMessage(msgTitle, "Current query is invalid:\n" +
                            currQuery);
                    return false;
                }
                // In result-set mode only documents of the current query that already have the
                // field are updated, whatever the query says of the field itself.
                q = new BasicDBObject("$and", Arrays.asList(q, new BasicDBObject(pathName, new BasicDBObject("$exists", 1))));
                isMultiUpdate = true;
                break;

            case ALL_DOCUMENTS:

                // Every document in the collection that has the path receives the new value.
                q = new BasicDBObject(pathName, new BasicDBObject("$exists", 1));
                isMultiUpdate = true;
                break;

            default:

                isMultiUpdate = false;
                break;
        }
        final BasicDBObject u = new BasicDBObject("$set",
                new BasicDBObject(pathName, newFieldValue));

        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                if (errMsg.isEmpty()) {
                    if (isMultiUpdate) {
                        client.showInfoMessage(msgTitle, "Value updated for " + pathName +
                                " in " + numDocsChanged +
                                ((numDocsChanged == 1)? " document." : " documents."));

                        // TODO - use normalized path?
                        client.operationDone();
                        client.refresh();
                    } else {
                        client.refreshDocument(field.getDocRoot());
                        client.operationDone();
                    }
                } else {
                    client.showErrorMessage(msgTitle, errMsg);
                    client.operationDone();
                    client.refresh();
                }
            }
        };

        // Single-document edits throw when nothing changes, while multi edits accept zero matches
        // and report the count instead.
        UpdateCommand updateCommand = createUpdateCommand(connection, dbName, collName,
                q, u, isMultiUpdate, isMultiUpdate == false);

        runCommand(updateCommand, client, uiUpdater);
        return true;
    }

    /**
     * Renames a field with $rename, either in the current document or in several documents. A
     * field with a parent array is passed to updateFieldName, which handles only the current
     * document, whatever multiOption says. Multi renames touch only documents that have the old
     * path and whose parent is not an array. Returns false for a non-object parent, a missing _id,
     * an unchanged name or an invalid current query.
     */
    public boolean renameField(final Connection connection,
                               final String dbName,
                               final String collName,
                               final DocsViewControllerCallbacks client,
                               final Field field, String currQuery,
                               final String newKey,
                               final MultiOption multiOption) {

        final String msgTitle = "Rename Field";

        if (field.getParent() == null || field.getParent() instanceof ObjectField == false) {
            client.showErrorMessage(msgTitle, "Field has no Object parent");
            return false;
        }
        final Field parent = field.getParent();
        MongoConverter mongoConverter = new MongoConverter();
        final Object id = parent.getRawDocIdValue(mongoConverter);
        if (id == null) {
            client.showErrorMessage(msgTitle, "_id field is currently excluded.");
            return false;
        }
        final boolean isArrayElement = (field.getParentArray() != null);

        String parentPathName = parent.getPathName();
        // Example: parent "a.b" with new key "c" gives "a.b.c"; a top-level field with new key "c"
        // gives just "c".
        final String newPathName = (parentPathName.isEmpty())? newKey :
            (parentPathName + "." + newKey);

        // An unchanged name is checked before the array delegation, so nothing is sent for it.
        if (field.getName().equals(newKey)) {
            return false;
        } else if (isArrayElement) {
            return updateFieldName(connection, dbName, collName, client, field, newKey);
        }

        final BasicDBObject qRename;
        final boolean multi;

        if (multiOption == MultiOption.CURRENT_DOCUMENT) {
            qRename = new BasicDBObject("_id", id);
            multi = false;
        } else {
            BasicDBObject qExists = new BasicDBObject(field.getPathName(),
                    new BasicDBObject("$exists", 1));
            // Documents whose parent is a non-empty array are excluded, because $rename is not
            // allowed inside arrays and would otherwise make the multi update fail.
            BasicDBObject notArrayCheck = getFieldNotArray(parentPathName);
            BasicDBList andOps = new BasicDBList();
            andOps.add(qExists);
            andOps.add(notArrayCheck);
            if (multiOption == MultiOption.RESULT_SET) {
                try {
                    andOps.add(new JsonParserMongoDB().parse(currQuery));
                }
                catch (JsonParseException ex) {
                    client.showErrorMessage(msgTitle,
                            "Current query is invalid:\n" + currQuery);
                    return false;
                }
            }
            // With all documents as the target, only the existence and not-array conditions apply.
            // With the result set, the parsed current query is ANDed in as well.
            qRename = new BasicDBObject("$and", andOps);
            multi = true;
        }

        final BasicDBObject uRename = new BasicDBObject("$rename",
                new BasicDBObject(field.getPathName(), newPathName));

        UpdateCommand updateCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient client = (MongoClient)connection.getClient();
                DB db = client.getDB(dbName);
                DBCollection collection = db.getCollection(collName);

                Logger.debug("q=" + qRename);
                Logger.debug("u=" + uRename);
                WriteResult result = collection.update(qRename, uRename, false, multi,
                        WriteConcern.ACKNOWLEDGED);
                numDocsChanged = result.getN();
                Logger.debug(result.toString());
                // Only a single-document rename treats zero changes as an error; a multi rename
                // simply reports how many documents changed.
                if (numDocsChanged < 1 && !multi) {
                    throw new IllegalStateException("Field could not be renamed");
                }
            }
        };

        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                client.operationDone();
                if (errMsg.isEmpty()) {
                    if (multi) {
                        client.showInfoMessage(msgTitle, "Renamed key to '" + newPathName +
                                "' :\n" + numDocsChanged +
                                ((numDocsChanged == 1)? " document " : " documents ") + "modified.");
                        client.refresh();
                    } else {
                        // Unlike updateFieldName, the local name changes only after the server
                        // confirms. Multi renames reload the view instead.
                        field.setName(newKey);
                        client.fieldChanged(field, DocsViewControllerCallbacks.FieldChangeType.FIELD_RENAMED);
                    }
                } else {
                    client.showErrorMessage(msgTitle, errMsg);
                }
            }
        };

        runCommand(updateCommand, client, uiUpdater);    // TODO - Integrate into command dispatcher?
        return true;
    }

    /**
     * Adds a new field under an object parent with a $set, either in the current document or in
     * several documents. It returns the new dotted path as soon as the write is queued, or null
     * when the _id is missing or the current query is invalid. In current-document mode the write
     * is refused if the path already exists, and the local field is added only after success.
     */
    public String addKey(final Connection connection,
                         final String dbName,
                         final String collName,
                         final DocsViewControllerCallbacks client,
                         final ObjectField parent, String currQuery,
                         final FieldType fieldType, final String fieldName,
                         final Object fieldValue,
                         final MultiOption multiOption) {

        final String msgTitle = "Add Field";

        MongoConverter mongoConverter = new MongoConverter();
        Object id = parent.getRawDocIdValue(mongoConverter);
        if (id == null) {
            client.showErrorMessage(msgTitle, "_id field is currently excluded.");
            return null;
        }

        String parentPathName = parent.getPathName();
        final String pathName = (parentPathName.isEmpty())? fieldName :
                (parentPathName + "." + fieldName);

        BasicDBObject q;
        final boolean multi;
        if (multiOption == MultiOption.CURRENT_DOCUMENT) {
            multi = false;
            q = new BasicDBObject("_id", id);
        } else {
            multi = true;

            // Multi-document additions target only documents lacking the field whose parent, if
            // nested, is an object, so existing values are never overwritten.
            q = getDocsWithoutField(parentPathName, fieldName);
            if (q == null) {
                q = new BasicDBObject();
            }
            if (multiOption == MultiOption.RESULT_SET) {
                BSONObject currQ;
                try {
                    currQ = new JsonParserMongoDB().parse(currQuery);
                }
                catch (JsonParseException ex) {
                    client.showErrorMessage(msgTitle,
                            "Current query is invalid:\n" + currQuery);
                    return null;
                }
                // Both the generated condition and the user's query must hold.
                q = new BasicDBObject("$and", Arrays.asList(q, currQ));
            }
        }

        final BasicDBObject u2 = new BasicDBObject("$set",
                new BasicDBObject(pathName, fieldValue));

        final Field newField;
        UiUpdater uiUpdater;
        UpdateCommand updateCommand;

        if (multi == false) {

            // The local field is built before the write but attached to the parent only in the
            // UiUpdater, after success.
            newField = createField(fieldName, fieldType, fieldValue);
            // The field check reads the document first and rejects the $set when the path already
            // exists, so adding a key never replaces an existing value.
            updateCommand = createUpdateCommandWithFieldCheck(connection, dbName, collName,
                    q, u2, pathName, true);
            uiUpdater = new UiUpdater() {
                @Override
                public void run() {
                    if (client.isDisposed()) {
                        return;
                    }
                    if (errMsg.isEmpty()) {
                        parent.addField(newField);
                        client.fieldChanged(parent,
                                DocsViewControllerCallbacks.FieldChangeType.KEY_ADDED);
                    } else {
                        client.showErrorMessage(msgTitle, errMsg);
                    }
                    client.operationDone();
                }
            };

        } else {

            // throwOnNoChange is false, so a multi add that matches nothing completes and reports
            // 0 documents.
            updateCommand = createUpdateCommand(connection, dbName, collName,
                    q, u2, multi, false);
            uiUpdater = new UiUpdater() {
                @Override
                public void run() {
                    if (client.isDisposed()) {
                        return;
                    }
                    client.operationDone();
                    if (errMsg.isEmpty()) {
                        client.showInfoMessage(msgTitle, "'" + pathName +
                                "' added to " + numDocsChanged +
                                ((numDocsChanged == 1)? " document." : " documents."));
                        client.refresh();

                    } else {
                        client.showErrorMessage(msgTitle, errMsg);
                    }
                }
            };
        }

        runCommand(updateCommand, client, uiUpdater);
        return pathName;
    }

    /**
     * Removes a field with $unset, from the current document or from every document in the
     * collection. The field must sit directly under an object, and the document's _id is required
     * even for the all-documents case. Single removals update the local tree; all-documents
     * removals report the count and reload the view.
     */
    public boolean removeField(final Connection connection, final String dbName,
                               final String collName,
                               final DocsViewControllerCallbacks client,
                               final Field field, boolean removeFromAllDocs) {

        final String msgTitle = "Remove Field";
        final Field p = field.getParent();
        if (p == null || !(p instanceof ObjectField)) {
            client.showErrorMessage(msgTitle, "Removed field has no object parent");
            return false;
        }

        MongoConverter mongoConverter = new MongoConverter();
        Object id = field.getRawDocIdValue(mongoConverter);
        if (id == null) {
            String errMsg = "_id field is currently excluded.";
            client.showErrorMessage(msgTitle, errMsg);
            return false;
        }

        BasicDBObject q;
        if (removeFromAllDocs) {
             // An empty filter matches every document. Documents without the field are matched too
             // but stay unchanged.
             q  = new BasicDBObject();
        } else  {
             q = new BasicDBObject("_id", id);
        }
        // $unset ignores the value given for each path, so an empty string is enough.
        final BasicDBObject u = new BasicDBObject("$unset",
                new BasicDBObject(field.getPathName(), ""));

        UiUpdater uiUpdater = new UiUpdater() {

            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                client.operationDone();
                if (errMsg.isEmpty()) {
                    if (removeFromAllDocs == false) {
                        client.removeField(field);    // TODO - refactor?
                    } else {
                        client.showInfoMessage(msgTitle, "'" + field.getPathName() + "' removed from " +
                                numDocsChanged +
                                ((numDocsChanged == 1)? " document." : " documents."));
                        client.refresh();
                    }
                } else {
                    client.showErrorMessage(msgTitle, errMsg);
                }
            }
        };

        // throwOnNoChange is true, so a single removal that changes nothing becomes an error.
        UpdateCommand updateCommand = createUpdateCommand(connection, dbName, collName,
                q, u, removeFromAllDocs, true);

        runCommand(updateCommand, client, uiUpdater);    // TODO ??? - Integrate into command dispatcher
        return true;
    }

    /**
     * Removes a mixed selection of whole documents, object fields and array elements in one
     * background command. extractDocsAndFieldsFromItems splits the items into documents to delete
     * and, for each other document, fields and array indices to remove. It also fills counters for
     * the confirmation callback. Whole documents go in one $in delete; each remaining document is
     * then edited with removeFields. Returns false only when confirmation is refused.
     */
    public boolean removeMultipleItems(final Connection connection,
                                       final String dbName,
                                       final String collName,
                                       final DocsViewControllerCallbacks client,
                                       Function<Triple<Integer,Integer,Integer>,Boolean> confirmCallback,
                                       final List<Field> items) {

        final LinkedHashSet<Document> selectedDocs = new LinkedHashSet<>();
        final LinkedHashMap<Document,Tuple<List<Field>,Map<ArrayField,List<Integer>>>> removalFields =
                new LinkedHashMap<>();
        Triple<Integer,Integer,Integer> counters = new Triple<> (0, 0, 0);

        extractDocsAndFieldsFromItems(items, selectedDocs, removalFields, counters);

        // Documents without an _id are skipped silently, because they cannot be matched on the
        // server.
        BasicDBList ids = new BasicDBList();
        MongoConverter mongoConverter = new MongoConverter();
        for (Document doc : selectedDocs) {
            Object docId = doc.getRawDocIdValue(mongoConverter);
            if (docId != null) {
                ids.add(docId);
            }
        }

        final BasicDBObject qDelDocs = (ids.size() > 0)?
            new BasicDBObject("_id", new BasicDBObject("$in", ids)) : null;

        Logger.debug(qDelDocs);
        // Confirmation comes after the counts are known and before any write, so a refusal leaves
        // everything untouched.
        if (confirmCallback != null) {
            if (! confirmCallback.apply(counters)) {
                return false;
            }
        }

        UpdateCommand deleteCommand = new UpdateCommand() {
            @Override
            public void run() {

                numDocsChanged = 0;
                MongoClient client = (MongoClient)connection.getClient();
                DB db = client.getDB(dbName);
                DBCollection collection = db.getCollection(collName);

                if (qDelDocs != null) {
                    // The delete must remove at least one document, or the command stops before
                    // any field removal.
                    WriteResult result = collection.remove(qDelDocs, WriteConcern.ACKNOWLEDGED);
                    numDocsChanged = result.getN();
                    if (numDocsChanged < 1)
                        throw new IllegalStateException("Failed to remove document(s)");
                }
                for (Document doc : removalFields.keySet()) {
                    Tuple<List<Field>,Map<ArrayField,List<Integer>>> removalSet =
                            removalFields.get(doc);
                    // removeFields returns 1 for each document it edits, so the final count is
                    // deleted documents plus edited documents.
                    numDocsChanged += removeFields(collection, doc.getRawIdValue(mongoConverter),
                            removalSet.second, removalSet.first);
                }
            }
        };

        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                client.operationDone();
                if (errMsg.isEmpty()) {
                    for (Document doc : selectedDocs) {
                        client.getContainer().removeDocument(doc);
                    }
                    client.docsContainerChanged(null);
                    for (Document doc : removalFields.keySet()) {
                        Tuple<List<Field>,Map<ArrayField,List<Integer>>> removalSet =
                                removalFields.get(doc);
                        for (Field removedField : removalSet.first) {
                            Field parent = removedField.getParent();
                            if (parent instanceof ObjectField) {
                                ((ObjectField)parent).removeField(removedField);
                                client.fieldChanged(parent,
                                        DocsViewControllerCallbacks.FieldChangeType.FIELD_REMOVED);
                            }
                        }
                        for (ArrayField array : removalSet.second.keySet()) {
                            List<Integer> indices = removalSet.second.get(array);
                            // Indices are removed from highest to lowest, so earlier removals
                            // don't shift positions still to be removed. They are ascending by now
                            // because removeArrayElements sorted the same lists in place while the
                            // command ran. Example: [1, 3] removes 3, then 1.
                            for (int i = indices.size() - 1; i >= 0; i--) {
                                int index = indices.get(i);
                                array.removeElement(index);
                            }
                            // Renumbering gives the remaining elements consecutive index names
                            // again after the gaps left by removal.
                            array.renumerateElements();
                            client.fieldChanged(array,
                                    DocsViewControllerCallbacks.FieldChangeType.ELEMENT_REMOVED);
                        }
                    }
                } else {
                    client.showErrorMessage("Failed to delete selected items", errMsg);
                    // After a failure the view is reloaded, since some deletes or field removals
                    // may already have been applied.
                    client.refresh();
                }
            }
        };

        runCommand(deleteCommand, client, uiUpdater);
        return true;
    }

    /**
     * Deletes all documents matching a query string and reports through plain string callbacks
     * instead of the docs-view client. A blank query becomes null, so nothing is removed and the
     * success message reports 0 documents. Parse errors are thrown without an error code.
     */
    public void removeAll(final Connection connection,
                          final String dbName,
                          final String collName,
                          String query,
                          final AsyncUiExecutor client,
                          final Function<String, ?> successCallback,
                          final Function<String, ?> failureCallback)  throws JsonParseException {

        final BasicDBObject q;
        if (!query.trim().isEmpty()) {
            q = new JsonParserMongoDB().parse(query);
        } else {
            q = null;
        }

        UpdateCommand deleteCommand = new UpdateCommand() {
            @Override
            public void run() {

                numDocsChanged = 0;
                MongoClient client = (MongoClient)connection.getClient();
                DB db = client.getDB(dbName);
                DBCollection collection = db.getCollection(collName);

                // No remove is sent without a filter, so an empty query string cannot empty the
                // collection.
                if (q != null) {
                    WriteResult result = collection.remove(q, WriteConcern.ACKNOWLEDGED);
                    numDocsChanged = result.getN();
                }
            }
        };

        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {

                // There is no isDisposed check; the callbacks run whenever the command finishes.
                if (errMsg.isEmpty()) {
                    successCallback.apply("" + numDocsChanged + " documents removed.");
                } else {
                    failureCallback.apply("Failed to remove (all) documents:\n\n" + errMsg +
                        "\n\n" + numDocsChanged + " documents were removed.\n\n");
                }
            }
        };

        runCommand(deleteCommand, client, uiUpdater);
    }

    /**
     * Runs a user-written update on the documents matching a query string, with the caller's
     * upsert and multi flags, and reports the count through plain string callbacks. Parse errors
     * are tagged 0 for the query and 1 for the update. A null or blank update string leaves the
     * update null.
     */
    public void updateAll(final Connection connection,
                          final String dbName,
                          final String collName,
                          String query,
                          String update,
                          boolean isUpsert, boolean isMulti,
                          final AsyncUiExecutor client,
                          final Function<String, ?> successCallback,
                          final Function<String, ?> failureCallback)  throws JsonParseException {

        JsonParserMongoDB jsonParser = new JsonParserMongoDB();

        BasicDBObject q = null;
        try {
            if (!query.trim().isEmpty()) {
                q = jsonParser.parse(query);
            }
        } catch (JsonParseException ex) {
            ex.setErrCode(0);
            throw ex;
        }

        BasicDBObject u = null;
        try {
            if (update != null && !update.trim().isEmpty()) {
                u = jsonParser.parse(update);
            }
        } catch (JsonParseException ex) {
            ex.setErrCode(1);
            throw ex;
        }

        final BasicDBObject filterQuery = q;
        final BasicDBObject filterUpdate = u;

        Logger.debug("update: q=" + filterQuery + " u=" + filterUpdate +
                " upsert=" + isUpsert + " multi=" + isMulti);

        UpdateCommand updateCommand = new UpdateCommand() {
            @Override
            public void run() {

                numDocsChanged = 0;
                MongoClient client = (MongoClient)connection.getClient();
                DB db = client.getDB(dbName);
                DBCollection collection = db.getCollection(collName);

                WriteResult result = collection.update(filterQuery, filterUpdate, isUpsert, isMulti,
                        WriteConcern.ACKNOWLEDGED);
                // getN is the number of documents the server reports for this update.
                numDocsChanged = result.getN();
            }
        };

        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {

                if (errMsg.isEmpty()) {
                    successCallback.apply("" + numDocsChanged + " documents updated.");
                } else {
                    failureCallback.apply("Failed to update (all) documents:\n\n" + errMsg +
                            "\n\n" + numDocsChanged + " documents were updated.\n\n");
                }
            }
        };

        runCommand(updateCommand, client, uiUpdater);
    }

    /**
     * Returns clipboard text for one field: just its value when valueOnly is set, otherwise its
     * full JSON serialization. A null field or any serialization exception gives null, and the
     * exception is logged.
     */
    public String copySelectedFieldToClipboard(
                                        DocsViewControllerCallbacks client,
                                        Field field, boolean valueOnly) {

        if (field == null) {
            return null;
        }
        MongoConverter mongoConverter = new MongoConverter();
        try {
            String text;
            if (valueOnly) {
                text = mongoConverter.copyValue(field);
            } else {
                text = mongoConverter.getJsonSerializer().serialize(field).text;
            }
            return text;

        } catch (Exception e) {
            // TODO - better error handling
            Logger.error("Failed to serialize to clipboard from tree: " + e.getMessage());
            return null;
        }
    }

    /**
     * Serializes a mixed selection to clipboard text. Whole documents come first, then, document
     * by document, selected fields, then selected array elements. A document is preceded by a
     * newline; a field or element is preceded by a comma and newline. Example: two documents and
     * one field give "D1\nD2,\nf". Any exception gives null.
     */
    public String copyMultipleItemsToClipboard(
                                        DocsViewControllerCallbacks client,
                                        List<Field> items) {

        LinkedHashSet<Document> selectedDocs = new LinkedHashSet<>();
        LinkedHashMap<Document,Tuple<List<Field>,Map<ArrayField,List<Integer>>>> selectedFields =
                new LinkedHashMap<>();
        MongoConverter mongoConverter = new MongoConverter();

        // No counters are needed for copying, so null is passed instead of a Triple.
        extractDocsAndFieldsFromItems(items, selectedDocs, selectedFields, null);

        try {
            StringBuilder s = new StringBuilder();
            boolean isFirst = true;
            for (Document doc : selectedDocs) {
                DBValueSerializer.Result result
                    = mongoConverter.getJsonSerializer().serialize(doc);
                if (!isFirst) {
                    s.append('\n');
                }
                s.append(result.text);
                isFirst = false;
            }
            for (Document doc : selectedFields.keySet()) {
                Tuple<List<Field>,Map<ArrayField,List<Integer>>> selectedSet =
                        selectedFields.get(doc);
                for (Field field : selectedSet.first) {
                    DBValueSerializer.Result result
                            = mongoConverter.getJsonSerializer().serialize(field);
                    if (!isFirst) {
                        s.append(",\n");
                    }
                    s.append(result.text);
                    isFirst = false;
                }
                for (ArrayField array : selectedSet.second.keySet()) {
                    List<Integer> indices = selectedSet.second.get(array);
                    for (int index : indices) {
                        DBValueSerializer.Result result
                            = mongoConverter.getJsonSerializer().serialize(array.getElement(index));
                        if (!isFirst) {
                            s.append(",\n");
                        }
                        s.append(result.text);
                        isFirst = false;
                    }
                }
            }
            return s.toString();

        } catch (Exception e) {
            // TODO - better error handling
            Logger.error("Failed to serialize selected items to clipboard: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends documents selected in the view to the clipboard as CSV or JSON. The caller decides
     * whether a summary message follows. CSV requires a CsvOptions in formatOptions.
     */
    public void exportSelectedDocumentsToClipboard(DocsViewControllerCallbacks client,
                                                   List<Field> selectedItems,
                                                   ExportFormat format, Object formatOptions,
                                                   boolean showSummaryMessage, Shell shell) {

        LinkedHashSet<Document> selectedDocs = extractSelectedDocuments(selectedItems);

        DocumentRetriever exporter;
        if (format == ExportFormat.CSV) {
            exporter = new SelectedDocumentsExporterToCsvClipboard(selectedDocs, null, (CsvOptions)formatOptions, shell);
        } else {
            exporter = new SelectedDocumentsExporterToJsonClipboard(selectedDocs, null, format, shell);
        }
        exporter.setCallbacks(createExporterCallbacks(client, showSummaryMessage, false));

        Future<?> task = immediateBackgroundExecutor.submit(exporter);
        registerAssociatedTask(client, task, exporter);
        monitorTask(client, exporter, task);
    }

    /**
     * Edits one document for removeMultipleItems. First, for each array with a non-null index
     * list, it removes the chosen elements. Then it removes all chosen field paths with one
     * $unset. Any step that changes nothing throws, which aborts the whole command. It returns 1
     * whenever it gets through.
     */
    private int removeFields(DBCollection collection, Object id,
                             Map<ArrayField,List<Integer>> removalElements,
                             List<Field> removalFields) {

        for (ArrayField array : removalElements.keySet()) {
            List<Integer> removalIndices = removalElements.get(array);
            // Each array is rewritten separately, so several arrays in one document cost a read
            // and a write each.
            if (removalIndices != null && removeArrayElements(collection, id, array, removalIndices) < 1) {
                throw new IllegalStateException("Could not remove array elements");
            }
        }
        if (removalFields.size() > 0) {

            // Remove list of dotted fields with a single $unset

            BasicDBObject unsetList = new BasicDBObject();
            for (Field field : removalFields) {
                // Every path goes into the same $unset object, so all fields are removed by a
                // single update.
                unsetList.put(field.getPathName(), "");
            }
            BasicDBObject uUnset = new BasicDBObject("$unset", unsetList);
            BasicDBObject q = new BasicDBObject("_id", id);

            Logger.debug(q);
            Logger.debug(uUnset);
            WriteResult result = collection.update(q, uUnset, false, false, WriteConcern.ACKNOWLEDGED);

            Logger.debug(result.toString());
            if (result.getN() < 1) {
                throw new IllegalStateException("Could not remove fields");
            }
        }
        return 1;
    }

    /**
     * Removes several elements from one stored array. It sorts the indices in place, reads the
     * document, walks to the array, deletes the elements from the highest index down, and writes
     * the whole array back with $set. It returns the update's getN. The in-place sort also orders
     * the caller's list, which the UI updater of removeMultipleItems relies on.
     */
    private int removeArrayElements(DBCollection collection, Object id, ArrayField array,
                                    List<Integer> removalIndices) {

        Collections.sort(removalIndices);
        List<String> pathToArray = array.getPathNameAsList();

        BasicDBObject q = new BasicDBObject("_id", id);
        DBObject doc = collection.findOne(q);
        if (doc == null) {
            throw new IllegalArgumentException("Could not find document with id '" +
                    id + "'");
        }
        // The path must lead to a list. A missing path or a non-list value throws and stops the
        // removal.
        BSONObject mongoArray = MongoConverter.walkDownMongoPath(doc, pathToArray);
        if (mongoArray == null || !(mongoArray instanceof BasicBSONList)) {
            throw new IllegalArgumentException("Could not find array in document with id '" +
                    id + "'");
        }

        // Removing from the back keeps lower indices valid. Example: sorted [1, 3] removes "3"
        // first, so the element originally at 3 goes, and then the one at 1.
        for (int i = removalIndices.size() - 1; i >= 0; i--) {
            mongoArray.removeField(removalIndices.get(i).toString());
        }

        // The whole array is replaced with $set, so the stored list takes on exactly the shortened
        // copy built above.
        BasicDBObject u = new BasicDBObject("$set",
                new BasicDBObject(array.getPathName(), mongoArray));

        Logger.debug(q);
        Logger.debug(u);
        WriteResult result = collection.update(q, u, false, false, WriteConcern.ACKNOWLEDGED);

        return result.getN();
    }

    /**
     * Appends one value to an array with $push on the current document. The local element is
     * created beforehand but added to the array only after the write succeeds. Returns false only
     * when the document has no _id.
     */
    public boolean addElement(final Connection connection, final String dbName,
                              final String collName,
                              final DocsViewControllerCallbacks client,
                              final ArrayField array, final FieldType elementType,
                              final Object elementValue) {

        MongoConverter mongoConverter = new MongoConverter();
        final String errTitle = "Failed to add element";

        Object id = array.getRawDocIdValue(mongoConverter);
        if (id == null) {
            client.showErrorMessage(errTitle, "_id field is currently excluded.");
            return false;
        }
        final BasicDBObject q = new BasicDBObject("_id", id);
        final BasicDBObject u = new BasicDBObject("$push",
                new BasicDBObject(array.getPathName(), elementValue));

        // The element is created with an empty name; its position in the local array is set when
        // ArrayField.addElement adds it.
        final Field newField = createField("", elementType, elementValue);
        UiUpdater uiUpdater = new UiUpdater() {

            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                if (errMsg.isEmpty()) {
                    array.addElement(newField);
                    client.fieldChanged(array, DocsViewControllerCallbacks.FieldChangeType.ELEMENT_ADDED);
                } else {
                    client.showErrorMessage(errTitle, errMsg);
                }
                client.operationDone();
            }
        };

        UpdateCommand updateCommand = createUpdateCommand(connection, dbName, collName,
                q, u, false, true);
        runCommand(updateCommand, client, uiUpdater);    // TODO ??? - Integrate into command dispatcher
        return true;
    }

    /**
     * Removes the first or last element of an array with $pop: 1 removes the last element, -1 the
     * first. The local array is updated the same way only after the write succeeds, then
     * renumbered.
     */
    public boolean removeElement(final Connection connection, final String dbName,
                                 final String collName,
                                 final DocsViewControllerCallbacks client,
                                 final ArrayField array, boolean removeLast) {

        MongoConverter mongoConverter = new MongoConverter();
        final String errTitle = "Failed to remove element";

        Object id = array.getRawDocIdValue(mongoConverter);
        if (id == null) {
            client.showErrorMessage(errTitle,  "_id field is currently excluded.");
            return false;
        }
        final BasicDBObject q = new BasicDBObject("_id", id);
        final BasicDBObject u = new BasicDBObject("$pop",
                new BasicDBObject(array.getPathName(), (removeLast? 1: -1)));

        UiUpdater uiUpdater = new UiUpdater() {

            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                if (errMsg.isEmpty()) {
                    if (removeLast) {
                        array.removeLastElement();
                    } else {
                        array.removeFirstElement();
                    }
                    array.renumerateElements();
                    client.fieldChanged(array, DocsViewControllerCallbacks.FieldChangeType.ELEMENT_REMOVED);
                } else {
                    client.showErrorMessage(errTitle, errMsg);
                }
                client.operationDone();
            }
        };

        UpdateCommand updateCommand = createUpdateCommand(connection, dbName, collName,
                q, u, false, true);
        runCommand(updateCommand, client, uiUpdater);    // TODO ??? - Integrate into command dispatcher
        return true;
    }

    /**
     * Removes the element at the given index string, such as "2", by reading the stored array and
     * writing it back shortened. The local copy is changed, with Integer.parseInt on the same
     * string, only after the write succeeds.
     */
    public boolean removeElement(final Connection connection, final String dbName,
                                 final String collName,
                                 final DocsViewControllerCallbacks client,
                                 final ArrayField array, final String index) {

        // The element is removed by rewriting the whole array with $set.

        MongoConverter mongoConverter = new MongoConverter();
        // This outer errTitle serves only the missing-_id error; the UiUpdater declares its own
        // copy.
        String errTitle = "Failed to remove element";

        final Object id = array.getRawDocIdValue(mongoConverter);
        if (id == null) {
            String errMsg = "_id field is currently excluded.";
            client.showErrorMessage(errTitle, errMsg);
            Logger.debug("removeElement: " + errMsg + ": " + array.getPathName());
            return false;
        }

        UiUpdater uiUpdater = new UiUpdater() {

            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                final String errTitle = "Failed to remove element";
                if (errMsg.isEmpty()) {
                    // The index arrives as a string, like the key used for the stored list, and is
                    // parsed only here for the local array.
                    int i = Integer.parseInt(index);
                    array.removeElement(i);
                    array.renumerateElements();
                    client.fieldChanged(array, DocsViewControllerCallbacks.FieldChangeType.ELEMENT_REMOVED);
                } else {
                    client.showErrorMessage(errTitle, errMsg);
                }
                client.operationDone();
            }
        };

        final List<String> pathToArray = array.getPathNameAsList();
        UpdateCommand updateCommand =  new UpdateCommand() {
            @Override
            public void run() {

                MongoClient client = (MongoClient)connection.getClient();
                DB db = client.getDB(dbName);
                DBCollection collection = db.getCollection(collName);

                BasicDBObject q = new BasicDBObject("_id", id);
                DBObject doc = collection.findOne(q);
                if (doc == null) {
                    throw new IllegalArgumentException("Could not find document with id '" +
                            id + "'");
                }
                BSONObject mongoArray = MongoConverter.walkDownMongoPath(doc, pathToArray);
                if (mongoArray == null || !(mongoArray instanceof BasicBSONList)) {
                    throw new IllegalArgumentException("Could not find array in document with id '" +
                            id + "'");
                }

                // On a list, removeField takes the index as a string key, and later elements move
                // down one place.
                mongoArray.removeField(index);

                BasicDBObject u =
                    new BasicDBObject("$set",
                        new BasicDBObject(array.getPathName(), mongoArray));

                Logger.debug(q);
                Logger.debug(u);
                WriteResult result = collection.update(q, u, false, false, WriteConcern.ACKNOWLEDGED);

                numDocsChanged = result.getN();
                // A write that changes nothing becomes an error, so the local element stays in
                // place.
                if (numDocsChanged < 1) {
                    throw new IllegalArgumentException("Could not remove element");
                }
            }
        };

        runCommand(updateCommand, client, uiUpdater);    // TODO - integrate into command dispatcher
        return true;
    }

    /**
     * Applies JSON text as the update document to one document by its _id. A text without update
     * operators replaces the stored document, as the legacy update does. It then reads the
     * document back and passes the fresh copy to client.documentRefreshed. The JSON is parsed
     * before the _id check, so a parse error is thrown even for a document without _id.
     */
    public boolean updateFromJson(final Connection connection,
                                  final String dbName,
                                  final String collName,
                                  final DocsViewControllerCallbacks client,
                                  final Document doc, String json) throws JsonParseException {

        JsonParserMongoDB jsonParser = new JsonParserMongoDB();
        MongoConverter mongoConverter = new MongoConverter();

        final BasicDBObject u = jsonParser.parse(json);

        Object id = doc.getRawIdValue(mongoConverter);
        if (id == null) {
            Logger.debug("updateFromJson: No document id");
            client.showErrorMessage("Couldn't store document", "_id field is currently excluded.");
            return false;
        }

        final BasicDBObject q = new BasicDBObject("_id", id);    // TOOD - determine if id is field or simple
        // A one-element holder lets the command store the reloaded document for the UiUpdater,
        // which runs after the command.
        final Document[] refreshedDoc = new Document[1];

        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if (client.isDisposed()) {
                    return;
                }
                if (errMsg.isEmpty()) {
                    client.documentRefreshed(doc, refreshedDoc[0]);
                } else {
                    client.showErrorMessage("Updating Document", errMsg);
                }
                client.operationDone();
            }
        };

        UpdateCommand updateCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient client = (MongoClient)connection.getClient();
                DB db = client.getDB(dbName);
                DBCollection collection = db.getCollection(collName);

                WriteResult result = collection.update(q, u, false, false, WriteConcern.ACKNOWLEDGED);

                numDocsChanged = result.getN();
                // An update that matches nothing fails before the read-back, so documentRefreshed
                // is never called with an empty holder.
                if (numDocsChanged < 1) {
                    Logger.error(result.getError());
                    Logger.error("UpdateFromJson: " + result.toString());
                    throw new IllegalStateException("No documents were updated");
                }

                Logger.debug(result.toString());

                // The document is read back after the update so the view shows what the server
                // actually stored, including defaults and operator results.
                DBObject dbDoc = collection.findOne(q);
                if (dbDoc == null) {
                    Logger.error("Failed to refresh document after JSON update");
                    throw new IllegalStateException("Failed to refresh document");
                }
                // The reloaded copy keeps the old display name, so its place and label in the view
                // stay the same.
                refreshedDoc[0] = MongoConverter.convertToDocument(dbDoc, doc.getName());
            }
        };

        runCommand(updateCommand, client, uiUpdater);    // TODO - integrate into command dispatcher?
        return true;
    }

    /**
     * Builds the standard single update command used by most edits. q and u are logged on the
     * calling thread when the command is created, not when it runs. After the write,
     * numDocsChanged holds getN. Zero is logged as an error and raises IllegalStateException only
     * when throwOnNoChange is set.
     */
    protected static UpdateCommand createUpdateCommand(final Connection connection,
                                                       final String dbName,
                                                       final String collName,
                                                       final BasicDBObject q,
                                                       final BasicDBObject u,
                                                       final boolean multi,
                                                       final boolean throwOnNoChange) {

        Logger.debug("q=" + q.toString());
        Logger.debug("u=" + u.toString());

        UpdateCommand updateCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient client = (MongoClient)connection.getClient();
                DB db = client.getDB(dbName);
                DBCollection collection = db.getCollection(collName);

                // Upsert is always false here, so these edits never create documents.
                WriteResult result = collection.update(q, u, false, multi,
                        WriteConcern.ACKNOWLEDGED);

                numDocsChanged = result.getN();
                if (numDocsChanged < 1) {
                    Logger.error(result.getError());
                    Logger.error(result.toString());
                    if (throwOnNoChange) {
                        throw new IllegalStateException("No documents updated");
                    }
                } else {
                    Logger.debug(result.toString());
                }
            }
        };

        return updateCommand;
    }

    /**
     * Builds an update command that first reads the document matched by q and refuses to write if
     * fieldPath already exists in it. Renames and single-document key additions use it to avoid
     * replacing an existing field. The check and the update are two separate server calls.
     */
    protected UpdateCommand createUpdateCommandWithFieldCheck(final Connection connection,
                                                              final String dbName,
                                                              final String collName,
                                                              final BasicDBObject q,
                                                              final BasicDBObject u,
                                                              final String fieldPath,
                                                              final boolean throwOnNoChange) {

        Logger.debug("q=" + q.toString());
        Logger.debug("u=" + u.toString());

        UpdateCommand updateCommand = new UpdateCommand() {
            @Override
            public void run() {

                MongoClient client = (MongoClient)connection.getClient();
                DB db = client.getDB(dbName);
                DBCollection collection = db.getCollection(collName);

                // TODO: Use projection
                DBObject dbDoc = collection.findOne(q);
                if (dbDoc == null) {
                    throw new IllegalArgumentException("Could not find document");
                }
                // dbObjectContainsField checks the dotted path in the stored document, so nested
                // paths such as "a.b" are found as well as top-level keys.
                if (MongoConverter.dbObjectContainsField(dbDoc, fieldPath)) {
                    throw new IllegalArgumentException("'" + fieldPath + "' already exists in the document");
                }
                WriteResult result = collection.update(q, u, false, false, WriteConcern.ACKNOWLEDGED);

                numDocsChanged = result.getN();
                Logger.debug(result.toString());
                if (numDocsChanged < 1 && throwOnNoChange) {
                    throw new IllegalStateException("No documents updated");
                }
            }
        };

        return updateCommand;
    }

    /**
     * Every UpdateCommand in this class goes through here except the synchronizer in
     * syncDocumentsTo, which is prepared and submitted directly.
     */
    protected void runCommand(UpdateCommand command,
                              final AsyncUiExecutor client,
                              UiUpdater uiUpdater) {

        CommandDispatcher.runCommand(command, client, uiUpdater);
    }

    // === Queries ===

    protected static BasicDBObject getDocsWithoutField(String parentPathName, String fieldName) {

        // Matches documents lacking the field; for a nested field the parent
        // must also be an object.

        String pathName;
        // Example: parent "a" and field "b" give {$and: [{"a.b": {$exists: 0}}, <a is an object,
        // not an array>]}. A top-level field "b" gives just {b: {$exists: 0}}.
        if (parentPathName.isEmpty()) {
            pathName = fieldName;
        } else {
            pathName = parentPathName + '.' + fieldName;
        }
        BasicDBObject notExist = new BasicDBObject(pathName,
                new BasicDBObject("$exists", 0));

        if (parentPathName.isEmpty()) {
            return notExist;
        }
        // The parent check keeps documents whose parent is a scalar or an array out of the match,
        // so a later $set into parent.field does not fail on them.
        BasicDBObject parentIsObj = getDocsWhereParentIsObj(parentPathName);
        BasicDBList andOps = new BasicDBList();
        andOps.add(notExist);
        andOps.add(parentIsObj);
        return new BasicDBObject("$and", andOps);
    }

    /**
     * Matches documents where the value at the path is an embedded document (BSON type 3) and not
     * an array. The not-array condition is needed because a $type condition on an array field can
     * also match through the array's elements. An empty path returns an empty filter that matches
     * everything.
     */
    protected static BasicDBObject getDocsWhereParentIsObj(String parentPathName) {

        // Parent must be of type object (3) and not an array

        if (parentPathName.isEmpty()) {
            // no constraints
            return new BasicDBObject();
        }
        BasicDBObject type3Check = new BasicDBObject(parentPathName,
                new BasicDBObject("$type", 3));
        BasicDBObject notArrayCheck = getFieldNotArray(parentPathName);
        BasicDBList andOps = new BasicDBList();
        andOps.add(type3Check);
        andOps.add(notArrayCheck);
        return new BasicDBObject("$and", andOps);
    }

    /**
     * $elemMatch with {$exists: 1} matches only arrays that have at least one element, so negating
     * it excludes non-empty arrays. Scalars, objects, missing values and empty arrays all pass.
     */
    protected static BasicDBObject getFieldNotArray(String pathName) {
        return new BasicDBObject(pathName,
                new BasicDBObject("$not",
                    new BasicDBObject("$elemMatch",
                        new BasicDBObject("$exists", 1))));
    }

    public CellEditorProvider getCellEditorProvider() {
        return cellEditorProvider;
    }

    /**
     * Create and returns a {@code DBCursor} by chaining the given {@code find} and cursor method calls.
     *
     * @param  methodCallChain the chain of method calls.
     * @param  collection  collection
     * @return the DBCursor
     */
    public DBCursor createFindCursor(List<ShellMethodCall> methodCallChain, DBCollection collection) {
        if (collection == null) {
            throw new IllegalArgumentException("Collection cannot be null.");
        }

        if (methodCallChain == null) {
            throw new IllegalArgumentException("Method call chain cannot be null.");
        }

        if (methodCallChain.isEmpty()) {
            throw new IllegalArgumentException("Method call chain cannot be empty.");
        }

        ShellMethodCall findCall = methodCallChain.get(0);
        if (!"find".equals(findCall.getMethodName())) {
            throw new IllegalArgumentException("Method call chain must start with find command.");
        }

        DBCursor findCursor;

        // Exactly one argument is the filter; two or more are filter and projection, and any
        // further arguments are ignored. Either may be null, meaning no condition or all fields.
        int numFindParams = findCall.getArgumentValues().size();
        if(numFindParams == 0) {
            findCursor = collection.find();
        } else if(numFindParams == 1) {
            Object criteria = findCall.getArgumentValues().get(0);
            if (criteria == null || criteria instanceof DBObject) {
                findCursor = collection.find((DBObject) criteria);
            } else {
                throw new IllegalArgumentException("Invalid type '" + criteria.getClass() +
                        "' of find method" + " criteria argument.");
            }
        } else {
            Object criteria = findCall.getArgumentValues().get(0);
            if (criteria != null && !(criteria instanceof DBObject)) {
                throw new IllegalArgumentException("Invalid type '" + criteria.getClass() +
                        "' of find method" + " criteria argument .");
            }

            Object projection = findCall.getArgumentValues().get(1);
            if (projection == null || projection instanceof DBObject) {
                findCursor = collection.find((DBObject) criteria, (DBObject) projection);
            } else {
                throw new IllegalArgumentException("Invalid type '" + projection.getClass() +
                        "' of find method" + " projection argument .");
            }
        }

        // Cursor calls after find are applied in chain order, so a later call of the same kind
        // replaces an earlier one. Example: .limit(5).limit(10) ends with limit 10. An unknown
        // method name stops the whole chain with IllegalArgumentException.
        for (int i = 1; i < methodCallChain.size(); i++) {
            ShellMethodCall methodCall = methodCallChain.get(i);
            if ("_addSpecial".equals(methodCall.getMethodName())) {
                setAddSpecialOption(findCursor, methodCall);
            } else if("addOption".equals(methodCall.getMethodName())) {
                setAddOptionOption(findCursor, methodCall);
            } else if("batchSize".equals(methodCall.getMethodName())) {
                setBatchSizeOption(findCursor, methodCall);
            } else if("hint".equals(methodCall.getMethodName())) {
                setHintOption(findCursor, methodCall);
            } else if("limit".equals(methodCall.getMethodName())) {
                setLimitOption(findCursor, methodCall);
            } else if("max".equals(methodCall.getMethodName())) {
                setMaxOption(findCursor, methodCall);
            } else if("maxTimeMS".equals(methodCall.getMethodName())) {
                setMaxTimeMSOption(findCursor, methodCall);
            } else if("min".equals(methodCall.getMethodName())) {
                setMinOption(findCursor, methodCall);
            } else if("pretty".equals(methodCall.getMethodName())) {
                setPrettyOption();
            } else if("readPref".equals(methodCall.getMethodName())) {
                setReadPrefOption(findCursor, methodCall);
            } else if("showDiskLoc".equals(methodCall.getMethodName())) {
                setShowDiskLocOption(findCursor);
            } else if("skip".equals(methodCall.getMethodName())) {
                setSkipOption(findCursor, methodCall);
            } else if("snapshot".equals(methodCall.getMethodName())) {
                setSnapshotOption(findCursor);
            } else if("sort".equals(methodCall.getMethodName())) {
                setSortOption(findCursor, methodCall);
            } else {
                throw new IllegalArgumentException("Invalid cursor method '" + methodCall.getMethodName() + "'.");
            }
        }

        return findCursor;
    }

    /**
     * The first argument must be a string naming the special option; a null name skips the call.
     * The second argument is passed as the option's value.
     */
    public void setAddSpecialOption(DBCursor findCursor, ShellMethodCall methodCall) {
        Object name = methodCall.getArgumentValues().get(0);
        if (name != null) {
            if (name instanceof String) {
                findCursor.addSpecial((String) methodCall.getArgumentValues().get(0), methodCall.getArgumentValues().get(1));
            } else {
                throw new IllegalArgumentException("Invalid type '" + name.getClass() +
                        "' of _addSpecial method name argument.");
            }
        }
    }

    /**
     * Numeric arguments are converted to text and parsed, so a number or a numeric string both
     * work. A null parse result leaves the cursor unchanged.
     */
    public void setAddOptionOption(DBCursor findCursor, ShellMethodCall methodCall) {
        Number option = StringHelpers.parseNumber(StringHelpers.nullOrToString(methodCall.getArgumentValues().get(0)));
        if (option != null) {
            findCursor.addOption(option.intValue());
        }
    }

    public void setBatchSizeOption(DBCursor findCursor, ShellMethodCall methodCall) {
        // Same number parsing as addOption; the value is truncated to an int.
        Number numberOfElements = StringHelpers.parseNumber(StringHelpers.nullOrToString(methodCall.getArgumentValues().get(0)));
        if (numberOfElements != null) {
            findCursor.batchSize(numberOfElements.intValue());
        }
    }

    /**
     * The hint can be an index name or a key-pattern document; any other type is rejected.
     */
    public void setHintOption(DBCursor findCursor, ShellMethodCall methodCall) {
        Object index = methodCall.getArgumentValues().get(0);
        if (index != null) {
            if (index instanceof String) {
                findCursor.hint((String) index);
            } else if (index instanceof DBObject) {
                findCursor.hint((DBObject) index);
            } else {
                throw new IllegalArgumentException("Invalid type '" + index.getClass() +
                        "' of hint method index argument.");
            }
        }
    }

    public void setLimitOption(DBCursor findCursor, ShellMethodCall methodCall) {
        // The value is truncated to an int. A limit set here may be replaced later by
        // retrieveDocuments when the caller passes a positive limit.
        Number limit = StringHelpers.parseNumber(StringHelpers.nullOrToString(methodCall.getArgumentValues().get(0)));
        if (limit != null) {
            findCursor.limit(limit.intValue());
        }
    }

    public void setMaxOption(DBCursor findCursor, ShellMethodCall methodCall) {
        Object max = methodCall.getArgumentValues().get(0);
        if (max != null) {
            if (max instanceof DBObject) {
                findCursor.max((DBObject) max);
            } else {
                throw new IllegalArgumentException("Invalid type '" + max.getClass() + "' of max argument.");
            }
        }
    }

    public void setMaxTimeMSOption(DBCursor findCursor, ShellMethodCall methodCall) {
        // The parsed number is taken as milliseconds, so maxTimeMS(1500) allows 1.5 seconds.
        Number time = StringHelpers.parseNumber(StringHelpers.nullOrToString(methodCall.getArgumentValues().get(0)));
        if (time != null) {
            findCursor.maxTime(time.longValue(), TimeUnit.MILLISECONDS);
        }
    }

    public void setMinOption(DBCursor findCursor, ShellMethodCall methodCall) {
        Object min = methodCall.getArgumentValues().get(0);
        if (min != null) {
            if (min instanceof DBObject) {
                findCursor.min((DBObject) min);
            } else {
                throw new IllegalArgumentException("Invalid type '" + min.getClass() + "' of min argument.");
            }
        }
    }

    /**
     * Accepting pretty() lets chains copied from the shell run without an error, even though the
     * view formats results itself.
     */
    public void setPrettyOption() {
        // This option has no affect
    }

    /**
     * Maps a shell readPref(mode, tags) call to a driver ReadPreference. "primary" ignores any
     * tags. With one argument the other known modes are set without tags. With a second argument,
     * a single document becomes one tag set, and a list becomes several tag sets, its non-document
     * entries dropped. Example: readPref("secondary", {dc: "east"}) selects secondaries tagged dc
     * east. Unknown mode names leave the cursor unchanged.
     */
    public void setReadPrefOption(DBCursor findCursor, ShellMethodCall methodCall) {
        Object mode = methodCall.getArgumentValues().get(0);
        if (mode != null) {
            String modeStr = mode.toString();
            if ("primary".equals(modeStr)) {
                findCursor.setReadPreference(ReadPreference.primary());
            } else {
                if(methodCall.getArgumentValues().size() == 1) {
                    if ("primaryPreferred".equals(modeStr)) {
                        findCursor.setReadPreference(ReadPreference.primaryPreferred());
                    } else if ("secondary".equals(modeStr)) {
                        findCursor.setReadPreference(ReadPreference.secondary());
                    } else if ("secondaryPreferred".equals(modeStr)) {
                        findCursor.setReadPreference(ReadPreference.secondaryPreferred());
                    } else if ("nearest".equals(modeStr)) {
                        findCursor.setReadPreference(ReadPreference.nearest());
                    }
                } else if (methodCall.getArgumentValues().size() >= 2) {
                    List<BSONObject> tags = new ArrayList<>();
                    boolean isSingleTag = false;
                    Object tagSet = methodCall.getArgumentValues().get(1);
                    if (tagSet instanceof DBObject) {
                        tags.add((DBObject)tagSet);
                        isSingleTag = true;
                    } else if (tagSet instanceof List) {
                        tags.addAll(((List<?>) tagSet).stream()
                                .filter(ts -> ts instanceof BSONObject)
                                .map(ts -> (BSONObject) ts)
                                .collect(Collectors.toList()));
                    } else {
                        // Clearing tagSet marks an unusable second argument, so the branches below
                        // fall back to the untagged form of the mode.
                        tagSet = null;
                    }

                    if ("primaryPreferred".equals(modeStr)) {
                        if(tagSet == null) {
                            findCursor.setReadPreference(ReadPreference.primaryPreferred());
                        } else {
                            // A single document uses the driver overload that takes one TagSet; a
                            // list uses the overload that takes several, in list order.
                            if(isSingleTag) {
                                findCursor.setReadPreference(ReadPreference.primaryPreferred(createTagSets(tags).get(0)));
                            } else {
                                findCursor.setReadPreference(ReadPreference.primaryPreferred(createTagSets(tags)));
                            }
                        }
                    } else if ("secondary".equals(modeStr)) {
                        if(tagSet == null) {
                            findCursor.setReadPreference(ReadPreference.secondary());
                        } else {
                            if(isSingleTag) {
                                findCursor.setReadPreference(ReadPreference.secondary(createTagSets(tags).get(0)));
                            } else {
                                findCursor.setReadPreference(ReadPreference.secondary(createTagSets(tags)));
                            }
                        }
                    } else if ("secondaryPreferred".equals(modeStr)) {
                        if(tagSet == null) {
                            findCursor.setReadPreference(ReadPreference.secondaryPreferred());
                        } else {
                            if(isSingleTag) {
                                findCursor.setReadPreference(ReadPreference.secondaryPreferred(createTagSets(tags).get(0)));
                            } else {
                                findCursor.setReadPreference(ReadPreference.secondaryPreferred(createTagSets(tags)));
                            }
                        }
                    } else if ("nearest".equals(modeStr)) {
                        if(tagSet == null) {
                            findCursor.setReadPreference(ReadPreference.nearest());
                        } else {
                            if(isSingleTag) {
                                findCursor.setReadPreference(ReadPreference.nearest(createTagSets(tags).get(0)));
                            } else {
                                findCursor.setReadPreference(ReadPreference.nearest(createTagSets(tags)));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the server to include each document's disk location in the results.
     */
    public void setShowDiskLocOption(DBCursor findCursor) {
        findCursor.showDiskLoc();
    }

    public void setSkipOption(DBCursor findCursor, ShellMethodCall methodCall) {
        Number numberOfElements = StringHelpers.parseNumber(StringHelpers.nullOrToString(methodCall.getArgumentValues().get(0)));
        if (numberOfElements != null) {
            findCursor.skip(numberOfElements.intValue());
        }
    }

    /**
     * Sets the cursor's snapshot mode, passing the shell's snapshot() call through unchanged.
     */
    public void setSnapshotOption(DBCursor findCursor) {
        findCursor.snapshot();
    }

    /**
     * The sort must be a document such as {a: 1}; null skips the call and any other type is
     * rejected.
     */
    public void setSortOption(DBCursor findCursor, ShellMethodCall methodCall) {
        Object sort = methodCall.getArgumentValues().get(0);
        if (sort != null) {
            if (sort instanceof DBObject) {
                findCursor.sort((DBObject) sort);
            } else {
                throw new IllegalArgumentException("Invalid type '" + sort.getClass() + "' of sort argument.");
            }
        }
    }

    /**
     * Turns each document into a TagSet with one Tag per key, using the value's toString. Example:
     * {dc: "east", rack: 1} becomes the tags dc=east and rack=1. A null list gives null.
     */
    private List<TagSet> createTagSets(List<BSONObject> bsonObjects) {
        return (bsonObjects == null) ?
                null :
                bsonObjects.stream()
                        .map(bsonObj -> {
                            List<Tag> tags = new ArrayList<>();
                            for(String key : bsonObj.keySet()) {
                                String value = bsonObj.get(key).toString();
                                tags.add(new Tag(key, value));
                            }
                            return new TagSet(tags);
                        })
                        .collect(Collectors.toList());
    }
}
