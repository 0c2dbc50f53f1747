/*
 * Holds a list of converted documents as one result part. The first constructor derives the title
 * from the document count through StringHelpers.pluralise; the second takes the title directly, as
 * the aggregate path does with "Aggregate".
 */
package t3.utils.mongodb.intellishell;

import java.util.List;

import t3.dataman.gui.megashell.ShellOutput;
import t3.utils.StringHelpers;
import t3.utils.document.Document;

public class IntelliShellStaticDocumentCollection extends IntelliShellOutputPart {
    private final List<Document> documents;

    public IntelliShellStaticDocumentCollection(List<Document> documents, IntelliShellCommand command, boolean mayHaveChangedConnectionStatus, ShellOutput shellOutput) {
        super(StringHelpers.pluralise("Document", documents.size()), command, mayHaveChangedConnectionStatus, shellOutput);
        // The caller's list is kept by reference; the parser starts a new list after each flush,
        // so a stored list is not added to later.
        this.documents = documents;
    }

    public IntelliShellStaticDocumentCollection(List<Document> documents, String title, IntelliShellCommand command, boolean mayHaveChangedConnectionStatus, ShellOutput shellOutput) {
        super(title, command, mayHaveChangedConnectionStatus, shellOutput);
        this.documents = documents;
    }

    public List<Document> getDocuments() {
        return documents;
    }

    @Override
    public String toString() {
        return "IntelliShellStaticDocumentCollection{" +
                "documents=" + documents +
                "} " + super.toString();
    }
}
