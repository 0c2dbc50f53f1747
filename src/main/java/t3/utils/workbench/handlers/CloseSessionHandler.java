/*
 * Closes a session on a close-session command after checking the command's type and that the
 * shared workbench state reports the session open. Each failed check sends a message to the
 * command's error callback and returns null. Success invokes no callback.
 */
package t3.utils.workbench.handlers;

import java.util.UUID;
import java.util.function.Function;

import t3.utils.workbench.Command;
import t3.utils.workbench.commands.CloseSessionCommand;
import t3.utils.workbench.state.WorkbenchState;

public class CloseSessionHandler implements Function<Command, Void> {

    private final WorkbenchState workbenchState;

    public CloseSessionHandler(WorkbenchState workbenchState) {
        this.workbenchState = workbenchState;
    }

    @Override
    public Void apply(Command command) {
        // Validate command.
        if (!(command instanceof CloseSessionCommand)) {
            // Guards the cast below, so a handler mapped to the wrong command class reports an
            // error instead of throwing ClassCastException.
            command.getOnErrorFunction().apply(getClass().getSimpleName() + " does not support execution of commands of type '" + command.getClass() + "'.");
            return null;
        }
        CloseSessionCommand closeSessionCommand = (CloseSessionCommand) command;

        UUID sessionId = closeSessionCommand.getSessionId();
        if (!workbenchState.isSessionOpen(sessionId)) {
            closeSessionCommand.getOnErrorFunction().apply("Could not close session. No session found for '" + sessionId + "'.");
            return null;
        }

        workbenchState.closeSession(sessionId);

        return null;
    }
}
