package t3.utils.document;

import java.util.LinkedList;
import java.util.List;

import t3.utils.DBValueConverter;

/**
 * A node of the field tree of a document: a name, a type and a value. Objects and arrays are
 * {@link ObjectField} and {@link ArrayField}, the root of a tree is a {@link Document}.
 * Array elements are named by their index.
 */
public class Field {
    private String name;
    private FieldType type;
    private Object value;
    private Field parent;

    public Field(String name, FieldType type) {
        this(name, type, null);
    }

    public Field(String name, FieldType type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FieldType getType() {
        return type;
    }

    public void setType(FieldType type) {
        this.type = type;
    }

    /**
     * @return the raw database value of a scalar field
     */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * @return the object, array or document that holds this field, or null
     */
    public Field getParent() {
        return parent;
    }

    /**
     * Set by the container when the field is added to or removed from it.
     */
    void setParent(Field parent) {
        this.parent = parent;
    }

    /**
     * @return the path from the document root as segments, e.g. [a, 0, b]; empty for the root.
     *         The array of an {@link ArrayDocument} counts as the root.
     */
    public List<String> getPathNameAsList() {
        LinkedList<String> path = new LinkedList<>();
        // Stops below a Document, and skips the array directly under an ArrayDocument. In
        // {a:[{b:1}]}, b gives [a, 0, b]; element 0 of an ArrayDocument gives [0].
        for (Field f = this; f != null && !(f instanceof Document) && !(f.parent instanceof ArrayDocument);
                f = f.parent) {
            path.addFirst(f.name);
        }
        return path;
    }

    /**
     * @return the dotted path from the document root, e.g. "a.0.b"; "" for the root
     */
    public String getPathName() {
        return String.join(".", getPathNameAsList());
    }

    /**
     * @return the document this field belongs to (a document returns itself), or null
     */
    public Document getDocRoot() {
        Field f = this;
        while (f != null && !(f instanceof Document)) {
            f = f.parent;
        }
        // Null when the field hangs under no document.
        return (Document) f;
    }

    /**
     * @return the nearest array above this field, or null when the field is not inside an array
     */
    public ArrayField getParentArray() {
        // Starts at the parent, so an array is not its own parent array. The nearest array wins,
        // not the outermost.
        for (Field f = parent; f != null; f = f.parent) {
            if (f instanceof ArrayField) {
                return (ArrayField) f;
            }
        }
        return null;
    }

    /**
     * @return the database value of the document's id, or null when there is none
     */
    public Object getRawDocIdValue(DBValueConverter converter) {
        Document doc = getDocRoot();
        return (doc == null) ? null : doc.getRawIdValue(converter);
    }

    /**
     * @return true when the parent is an array
     */
    public boolean isArrayElement() {
        return parent instanceof ArrayField;
    }

    /**
     * @return true when the parent is the document itself
     */
    public boolean isTopLevelField() {
        return parent instanceof Document;
    }

    public int getNumChildren() {
        return 0;
    }

    /**
     * @return the child of the given name (the element of the given index for arrays), or null
     */
    public Field getField(String name) {
        return null;
    }

    /**
     * Walks down the child names of <tt>path</tt>, starting at index <tt>depth</tt>.
     *
     * @return the field found at the end of the path, or null if the path does not exist
     */
    public Field getFieldWithPath(List<String> path, int depth) {
        Field curr = this;
        if (path != null) {
            // Stops as soon as a segment is missing. A null path, or a depth at or past the end,
            // returns this field.
            for (int i = depth; curr != null && i < path.size(); i++) {
                curr = curr.getField(path.get(i));
            }
        }
        return curr;
    }

    /**
     * @return the value as display text
     */
    @Override
    public String toString() {
        // Prints "null" when there is no value.
        return String.valueOf(value);
    }
}
