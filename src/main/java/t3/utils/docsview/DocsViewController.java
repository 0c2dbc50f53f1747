package t3.utils.docsview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bson.BSONObject;
import org.bson.types.BasicBSONList;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import t3.utils.Triple;
import t3.utils.Tuple;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.mongodb.MongoConverter;

/**
 * Base of the controllers of the documents views: runs their background work, keeps the running
 * task of each view so that it can be cancelled, and sorts a selection into documents and fields.
 */
public abstract class DocsViewController {
    /** Starts work at once: queries and clipboard transfers. */
    protected ExecutorService immediateBackgroundExecutor = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("docsview-%d").build());
    /** Runs the file and collection transfers, a few at a time. */
    protected ExecutorService pooledBackgroundExecutor = Executors.newFixedThreadPool(4,
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("docsview-transfer-%d").build());

    /**
     * One entry per view. Registering again for the same view replaces the entry without
     * cancelling the task it held.
     */
    private final Map<DocsViewControllerCallbacks, Tuple<Future<?>, DocsViewControllerWorker>> associatedTasks = new ConcurrentHashMap<>();

    public abstract CellEditorProvider getCellEditorProvider();

    /**
     * @return the text of one field for the clipboard: its value, or the field as JSON
     */
    public abstract String copySelectedFieldToClipboard(DocsViewControllerCallbacks client, Field field, boolean valueOnly);

    /**
     * @return the text of the selected documents and fields for the clipboard
     */
    public abstract String copyMultipleItemsToClipboard(DocsViewControllerCallbacks client, List<Field> items);

    /**
     * Remembers the task running for a view, so that {@link #cancelTask} can stop it.
     */
    public void registerAssociatedTask(DocsViewControllerCallbacks client, Future<?> task, DocsViewControllerWorker worker) {
        associatedTasks.put(client, new Tuple<>(task, worker));
    }

    public void removeAssociatedTask(DocsViewControllerCallbacks client) {
        associatedTasks.remove(client);
    }

    /**
     * Stops the task running for a view.
     *
     * @return true if a task was running
     */
    public boolean cancelTask(DocsViewControllerCallbacks client) {
        // The entry is removed before anything is cancelled. A second call for the same view then
        // finds nothing and returns false.
        Tuple<Future<?>, DocsViewControllerWorker> task = associatedTasks.remove(client);
        if (task == null) {
            return false;
        }
        // The worker is told to stop first. cancel(true) then also interrupts the thread running
        // the task, if it is blocked.
        task.second.cancel();
        task.first.cancel(true);
        return true;
    }

    /**
     * Shows the progress of a view's task in the view's background operation controller, if it has one.
     */
    public void monitorTask(DocsViewControllerCallbacks client, DocsViewControllerWorker worker, Future<?> task) {
        // Views that are not a DocsViewContainer have no operation controller, so their tasks are
        // not monitored.
        if (client instanceof DocsViewContainer) {
            DocsViewContainer container = (DocsViewContainer) client;
            // This runs later on the UI thread, and by then the view may be closed, hence the
            // check.
            client.asyncExecOnUiThread(() -> {
                if (!container.isDisposed() && container.backgroundOperationController != null) {
                    container.backgroundOperationController.monitor(container, worker);
                }
            });
        }
    }

    /**
     * @return the documents of the selected items, once each, in selection order
     */
    public LinkedHashSet<Document> extractSelectedDocuments(List<Field> items) {
        LinkedHashSet<Document> documents = new LinkedHashSet<>();
        for (Field item : items) {
            documents.add(item.getDocRoot());
        }
        return documents;
    }

    /**
     * Sorts the selected items into whole documents, plain fields per document, and array element
     * indices (ascending) per array. Items of a document that is selected whole are left out.
     *
     * @param counters if not null, receives the number of documents, fields and array elements
     */
    public void extractDocsAndFieldsFromItems(List<Field> items, LinkedHashSet<Document> docsOut,
            LinkedHashMap<Document, Tuple<List<Field>, Map<ArrayField, List<Integer>>>> fieldsOut,
            Triple<Integer, Integer, Integer> counters) {
        // Whole documents are collected first, so that the second pass skips the items of a
        // selected document whatever their order in the list.
        for (Field item : items) {
            if (item instanceof Document) {
                docsOut.add((Document) item);
            }
        }
        int numFields = 0;
        int numElements = 0;
        for (Field item : items) {
            Document doc = item.getDocRoot();
            // Selecting document A and its field A.x gives one document, no field and no element.
            if (item instanceof Document || docsOut.contains(doc)) {
                continue;
            }
            Tuple<List<Field>, Map<ArrayField, List<Integer>>> selected = fieldsOut.computeIfAbsent(doc,
                    d -> new Tuple<>(new ArrayList<>(), new LinkedHashMap<>()));
            if (item.isArrayElement()) {
                // Elements are grouped by their array. The element's name is its index as text,
                // and a name that is not a number throws NumberFormatException.
                List<Integer> indices = selected.second.computeIfAbsent((ArrayField) item.getParent(), a -> new ArrayList<>());
                indices.add(Integer.parseInt(item.getName()));
                // The list is sorted after each add so it stays ascending: selecting 5, 1 and 3
                // gives [1, 3, 5]. Duplicates are kept.
                Collections.sort(indices);
                numElements++;
            } else {
                selected.first.add(item);
                numFields++;
            }
        }
        if (counters != null) {
            // This counts everything in docsOut, including documents it held before the call.
            counters.first = docsOut.size();
            counters.second = numFields;
            counters.third = numElements;
        }
    }

    /**
     * Builds a model node for a value: objects and arrays become field trees.
     */
    public Field createField(String name, FieldType type, Object value) {
        // The converter builds trees from driver objects only, so plain BSON containers are wrapped first
        if (value instanceof BasicBSONList && !(value instanceof DBObject)) {
            BasicDBList list = new BasicDBList();
            list.addAll((BasicBSONList) value);
            value = list;
        } else if (value instanceof BSONObject && !(value instanceof DBObject)) {
            value = new BasicDBObject(((BSONObject) value).toMap());
        }
        // Objects and arrays come back as a Field tree that still needs the name. Any other value
        // becomes a plain field of the given type.
        Object converted = MongoConverter.convertDBValueToFieldValue(value);
        if (converted instanceof Field) {
            ((Field) converted).setName(name);
            return (Field) converted;
        }
        return new Field(name, type, value);
    }
}
