package t3.utils.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A field holding an embedded object: named child fields in insertion order.
 */
public class ObjectField extends Field {
    private final List<Field> fields = new ArrayList<>();

    public ObjectField(String name) {
        super(name, FieldType.OBJECT);
    }

    /**
     * Appends the field and makes this object its parent.
     */
    public void addField(Field field) {
        // No check for duplicate names. getField returns the first match.
        field.setParent(this);
        fields.add(field);
    }

    public void removeField(Field field) {
        // The parent is cleared only if the field was a child. Removing another object's field
        // leaves that field untouched.
        if (fields.remove(field)) {
            field.setParent(null);
        }
    }

    /**
     * @return the child fields in insertion order (read only)
     */
    public List<Field> getFields() {
        return Collections.unmodifiableList(fields);
    }

    /**
     * @return the child fields, so that an object never reports a null value
     */
    @Override
    public Object getValue() {
        // Every call returns a new read-only view, never null.
        return getFields();
    }

    @Override
    public Field getField(String name) {
        for (Field field : fields) {
            if (Objects.equals(field.getName(), name)) {
                return field;
            }
        }
        return null;
    }

    @Override
    public int getNumChildren() {
        return fields.size();
    }

    @Override
    public String toString() {
        return "{ " + fields.size() + (fields.size() == 1 ? " field }" : " fields }");
    }
}
