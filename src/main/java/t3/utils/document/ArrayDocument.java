package t3.utils.document;

/**
 * A document that stands for a bare array, e.g. an array printed by the shell. It has no id,
 * so it cannot be changed in the database; its only field is the array.
 */
public class ArrayDocument extends Document {
    private final ArrayField array;

    public ArrayDocument(String name, ArrayField array) {
        // A null id field name, because a bare array has no _id.
        super(name, null);
        this.array = array;
        // Field.getPathNameAsList treats this array as the root, so element paths start at the
        // index.
        addField(array);
    }

    public ArrayField getArray() {
        return array;
    }
}
