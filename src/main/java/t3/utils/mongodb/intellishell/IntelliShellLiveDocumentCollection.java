/*
 * An output part built from a find command, keeping that command's CollectionMethodCall alongside
 * the command itself.
 */
package t3.utils.mongodb.intellishell;

import t3.utils.workbench.shellobjects.CollectionMethodCall;

public class IntelliShellLiveDocumentCollection extends IntelliShellOutputPart {
    private final CollectionMethodCall collectionMethodCall;

    public IntelliShellLiveDocumentCollection(IntelliShellFindCommand findCommand) {
        // The title is "Find", the connection-status flag is false and no ShellOutput is attached,
        // so getShellOutput returns null for this part.
        super("Find", findCommand, false, null);
        this.collectionMethodCall = findCommand.getCollectionMethodCall();
    }

    public CollectionMethodCall getCollectionMethodCall() {
        return collectionMethodCall;
    }

    @Override
    public String toString() {
        return "IntelliShellLiveDocumentCollection{" +
                "collectionMethodCall=" + collectionMethodCall +
                "} " + super.toString();
    }
}
