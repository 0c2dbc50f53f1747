package t3.utils.schemascanner;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import t3.utils.connman.Connection;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/**
 * Samples documents of a collection and describes their schema in one document: every field path
 * the documents have, with the types found there.
 */
public abstract class SchemaScanner {
    /**
     * Receives the schema when a scan has ended.
     */
    public interface Callback {
        /**
         * @param schemaDoc one field per path, e.g. "address.city", whose value names its types,
         *        e.g. "String, Int32"
         * @param errorOccurred true when the scan was cancelled or failed; the schema then covers
         *        the documents read until then
         */
        void schemaScanDone(Document schemaDoc, boolean errorOccurred);
    }

    /** False while a scan runs. */
    protected volatile boolean isDone = true;

    /**
     * Reads up to numDocs documents in the background and hands their schema to the callback.
     *
     * @param isIgnoreArrayElements true to describe arrays only as arrays, without the paths and
     *        types of their elements
     */
    public abstract void readAndScanDocuments(Connection connection, String databaseName, String collectionName,
            int numDocs, boolean isIgnoreArrayElements, Callback callback);

    /**
     * @return false while a scan runs
     */
    public boolean isDone() {
        // This is true before the first scan as well as after one ends.
        return isDone;
    }

    /**
     * Stops the running scan; its callback still gets the schema of the documents read so far.
     */
    public abstract void cancel();

    /**
     * Builds the schema of the documents: the union of their field paths in the order first seen,
     * each with the names of its types. The elements of an array are described under the array's
     * path followed by "[]" (e.g. "tags[]", "items[].price"), unless isIgnoreArrayElements is set.
     */
    protected Document scan(List<Document> docs, boolean isIgnoreArrayElements) {
        // LinkedHashMap keeps paths in first-seen order, and each LinkedHashSet keeps a path's
        // types in the order found, each type once.
        Map<String, Set<FieldType>> types = new LinkedHashMap<>();
        for (Document doc : docs) {
            collect(doc, "", isIgnoreArrayElements, types);
        }
        Document schemaDoc = new Document("", null);
        for (Map.Entry<String, Set<FieldType>> path : types.entrySet()) {
            // For example, a path seen first as Int32 and later as String becomes "Int32, String".
            String typeNames = path.getValue().stream().map(FieldType::toString).collect(Collectors.joining(", "));
            schemaDoc.addField(new Field(path.getKey(), FieldType.STRING, typeNames));
        }
        return schemaDoc;
    }

    private void collect(Field parent, String parentPath, boolean isIgnoreArrayElements, Map<String, Set<FieldType>> types) {
        boolean isArray = parent instanceof ArrayField;
        // Any parent that is not an ArrayField is cast to ObjectField, so other Field kinds throw
        // ClassCastException here.
        List<Field> children = isArray ? ((ArrayField) parent).getElements() : ((ObjectField) parent).getFields();
        for (Field child : children) {
            // Array elements have no names of their own and all share the array's path plus "[]".
            // Top-level fields get no leading dot. For example, "items" gives elements "items[]"
            // and their field "items[].price", and a nested array gives "m[][]".
            String path = isArray ? parentPath + "[]" : (parentPath.isEmpty() ? "" : parentPath + ".") + child.getName();
            // A path is recorded with the child's own type even when the child itself is not
            // descended into.
            types.computeIfAbsent(path, p -> new LinkedHashSet<>()).add(child.getType());
            // With isIgnoreArrayElements set, embedded objects are still descended, but arrays are
            // recorded only as arrays.
            if (child instanceof ObjectField || (child instanceof ArrayField && !isIgnoreArrayElements)) {
                collect(child, path, isIgnoreArrayElements, types);
            }
        }
    }
}
