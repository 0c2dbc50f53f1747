package t3.utils.document;

import java.util.Arrays;

import t3.utils.DBValueConverter;

/**
 * The root of a field tree: one document of a result, with the name shown for it and the name
 * of the field that identifies it (usually "_id").
 */
public class Document extends ObjectField {
    private String idFieldName;

    /**
     * Set to a nonzero value to leave the document out of the JSON export.
     */
    public int falsePositive;

    public Document(String name, String idFieldName) {
        super(name);
        setType(FieldType.DOCUMENT);
        this.idFieldName = idFieldName;
    }

    public void setIdFieldName(String idFieldName) {
        this.idFieldName = idFieldName;
    }

    /**
     * @return the top-level field that identifies the document, or null if it is not loaded
     */
    public Field getIdField() {
        // Looks only at top-level fields.
        return getField(idFieldName);
    }

    /**
     * @return the id as the database stores it (an object id field becomes a database object),
     *         or null if the id field is not loaded
     */
    public Object getRawIdValue(DBValueConverter converter) {
        Field idField = getIdField();
        // The converter is used only when the id field is loaded.
        return (idField == null) ? null : converter.convertFieldValueToDBValue(idField);
    }

    public boolean hasField(String name) {
        return getField(name) != null;
    }

    /**
     * @return the field at the dotted path, e.g. "a.0.b", or null if there is none
     */
    public Field getFieldWithPathName(String pathName) {
        // The -1 keeps trailing empty segments, so "a." looks for a child named "" under a and
        // does not return a.
        return getFieldWithPath(Arrays.asList(pathName.split("\\.", -1)), 0);
    }
}
