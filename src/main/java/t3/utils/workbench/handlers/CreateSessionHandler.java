/*
 * Opens a workbench session from a create-session command. After checking the command type and
 * that the id is not already open, it builds a WorkbenchSession from the command's fields and
 * registers it with the shared state. Every failure, including any exception from building or
 * registering, reaches the command's error callback as text, and success reports nothing.
 */
package t3.utils.workbench.handlers;

import java.util.function.Function;

import t3.utils.workbench.Command;
import t3.utils.workbench.commands.CreateSessionCommand;
import t3.utils.workbench.state.WorkbenchSession;
import t3.utils.workbench.state.WorkbenchState;

public class CreateSessionHandler implements Function<Command, Void> {

    private final WorkbenchState workbenchState;

    public CreateSessionHandler(WorkbenchState workbenchState) {
        this.workbenchState = workbenchState;
    }

    @Override
    public Void apply(Command command) {
        // Validate command.
        if (!(command instanceof CreateSessionCommand)) {
            command.getOnErrorFunction().apply(getClass().getSimpleName() + " does not support execution of commands of type '" + command.getClass() + "'.");
            return null;
        }
        CreateSessionCommand createSessionCommand = (CreateSessionCommand) command;

        // validate session.
        if (workbenchState.isSessionOpen(createSessionCommand.getSessionId())) {
            command.getOnErrorFunction().apply("Could not create session with id '" + createSessionCommand.getSessionId() + "': a session with that id is already open.");
            return null;
        }

        // One catch covers both steps, so if the constructor throws, registration is skipped.
        try {
            // Create session.
            WorkbenchSession session = new WorkbenchSession(
                    createSessionCommand.getSessionId(),
                    createSessionCommand.getConnection(),
                    createSessionCommand.getDatabase(),
                    createSessionCommand.getCollection());

            // register session.
            workbenchState.newSession(session);
        } catch (Exception e) {
            // Only e.getMessage() is passed on, and it can be null, in which case the text ends in
            // "null".
            command.getOnErrorFunction().apply("Could not create session with id '" + createSessionCommand.getSessionId() + ": " + e.getMessage());
        }

        return null;
    }
}
