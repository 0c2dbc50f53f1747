package t3.utils.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A field holding an array. The elements are named by their index: "0", "1", ...
 */
public class ArrayField extends Field {
    private final List<Field> elements = new ArrayList<>();

    public ArrayField(String name) {
        super(name, FieldType.ARRAY);
    }

    /**
     * Appends the element, makes this array its parent and names it by its index.
     */
    public void addElement(Field element) {
        // Named by the count before adding, so the third element is named "2".
        element.setName(String.valueOf(elements.size()));
        element.setParent(this);
        elements.add(element);
    }

    /**
     * @return the elements in order (read only)
     */
    public List<Field> getElements() {
        // A read-only view. Changes go through addElement and removeElement so that names and
        // parents stay in step.
        return Collections.unmodifiableList(elements);
    }

    public Field getElement(int index) {
        return elements.get(index);
    }

    /**
     * @return the element named by the given index text, e.g. "2", or null
     */
    public Field getElement(String indexName) {
        // Searches by name, not by position. After a removal and before renumerating, names can
        // skip: removing "0" from three elements leaves "1" and "2".
        for (Field element : elements) {
            if (Objects.equals(element.getName(), indexName)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Removes the element at the given position. Call {@link #renumerateElements()} afterwards.
     */
    public void removeElement(int index) {
        // Throws for an index outside the list. The removed element loses its parent.
        elements.remove(index).setParent(null);
    }

    public void removeFirstElement() {
        // Does nothing on an empty array, like removeLastElement.
        if (!elements.isEmpty()) {
            removeElement(0);
        }
    }

    public void removeLastElement() {
        if (!elements.isEmpty()) {
            removeElement(elements.size() - 1);
        }
    }

    /**
     * Names the elements by their current position again after removals.
     */
    public void renumerateElements() {
        for (int i = 0; i < elements.size(); i++) {
            elements.get(i).setName(String.valueOf(i));
        }
    }

    /**
     * @return the elements, so that an array never reports a null value
     */
    @Override
    public Object getValue() {
        // Every call returns a new read-only view, never null.
        return getElements();
    }

    @Override
    public Field getField(String name) {
        return getElement(name);
    }

    @Override
    public int getNumChildren() {
        return elements.size();
    }

    @Override
    public String toString() {
        return "[ " + elements.size() + (elements.size() == 1 ? " element ]" : " elements ]");
    }
}
