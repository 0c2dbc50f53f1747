/*
 * A shell command that also carries a CollectionMethodCall; it is built the same way as
 * IntelliShellFindCommand and differs only in its type and toString, so callers can tell the two
 * apart by class.
 */
package t3.utils.mongodb.intellishell;

import t3.utils.workbench.shellobjects.CollectionMethodCall;

public class IntelliShellAggregateCommand extends IntelliShellCommand {
    private final CollectionMethodCall collectionMethodCall;

    public IntelliShellAggregateCommand(CollectionMethodCall collectionMethodCall, String source, IntelliShellExecuteCommand originatingExecuteCommand, int commandNumber) {
        // Always constructed with the connection-invalidation flag set to false.
        super(source, originatingExecuteCommand, commandNumber, false);
        this.collectionMethodCall = collectionMethodCall;
    }

    public CollectionMethodCall getCollectionMethodCall() {
        return collectionMethodCall;
    }

    @Override
    public String toString() {
        return "IntelliShellAggregateCommand{" +
                "collectionMethodCall=" + collectionMethodCall +
                "} " + super.toString();
    }
}
