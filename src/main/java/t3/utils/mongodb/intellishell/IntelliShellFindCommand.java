/*
 * A shell command that carries the parsed CollectionMethodCall it was built from, next to the
 * source, originating request and command number kept by the base class.
 */
package t3.utils.mongodb.intellishell;

import t3.utils.workbench.shellobjects.CollectionMethodCall;

public class IntelliShellFindCommand extends IntelliShellCommand {
    private final CollectionMethodCall collectionMethodCall;

    public IntelliShellFindCommand(CollectionMethodCall collectionMethodCall, String source, IntelliShellExecuteCommand originatingExecuteCommand, int commandNumber) {
        // Always constructed with the connection-invalidation flag set to false;
        // IntelliShellLiveDocumentCollection copies the method call from this command.
        super(source, originatingExecuteCommand, commandNumber, false);
        this.collectionMethodCall = collectionMethodCall;
    }

    public CollectionMethodCall getCollectionMethodCall() {
        return collectionMethodCall;
    }

    @Override
    public String toString() {
        return "IntelliShellFindCommand{" +
                "collectionMethodCall=" + collectionMethodCall +
                "} " + super.toString();
    }
}
