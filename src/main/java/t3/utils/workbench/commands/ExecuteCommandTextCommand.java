/*
 * Asks for script text to be evaluated in an open session. It implements Command directly, and its
 * result callback receives a WorkbenchResult rather than a Boolean. The handler calls only one of
 * the two callbacks: the result one on success, the error one when the type or session check fails
 * or evaluation throws.
 */
package t3.utils.workbench.commands;

import java.util.UUID;
import java.util.function.Function;

import t3.utils.workbench.Command;
import t3.utils.workbench.WorkbenchResult;

public class ExecuteCommandTextCommand implements Command {

    private final UUID sessionId;
    private final String commandText;
    private final Function<WorkbenchResult, Void> onResultFunction;
    private final Function<String, Void> onErrorFunction;

    public ExecuteCommandTextCommand(
            UUID sessionId,
            String commandText,
            Function<WorkbenchResult, Void> onResultFunction,
            Function<String, Void> onErrorFunction) {
        this.sessionId = sessionId;
        this.commandText = commandText;
        this.onResultFunction = onResultFunction;
        this.onErrorFunction = onErrorFunction;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public String getCommandText() {
        return commandText;
    }

    public Function<WorkbenchResult, Void> getOnResultFunction() {
        return onResultFunction;
    }

    @Override
    public Function<String, Void> getOnErrorFunction() {
        return onErrorFunction;
    }
}
