package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * The named list of documents of a result or a view.
 */
public class DocumentList {
    private final List<Document> documents = new ArrayList<>();
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int size() {
        return documents.size();
    }

    /**
     * @return the documents in the order they were added (the list itself, not a copy)
     */
    public List<Document> getDocuments() {
        // Callers that change the returned list change this one.
        return documents;
    }

    public Document getDocument(int index) {
        return documents.get(index);
    }

    /**
     * @return the first document, or null when the list is empty
     */
    public Object getFirst() {
        // Typed as Object, but the result is always a Document or null.
        return documents.isEmpty() ? null : documents.get(0);
    }

    public void addDocument(Document document) {
        documents.add(document);
    }

    public void removeDocument(Document document) {
        // Removes the first equal document only. A missing document is ignored.
        documents.remove(document);
    }
}
