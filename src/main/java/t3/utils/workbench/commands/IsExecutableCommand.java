/*
 * Result-or-error command carrying a session id and text. Its handler answers true whenever the
 * text is non-null, without consulting the session.
 */
package t3.utils.workbench.commands;

import java.util.UUID;
import java.util.function.Function;

import t3.utils.workbench.ResultOrErrorCommand;

public class IsExecutableCommand extends ResultOrErrorCommand {

    private final UUID sessionId;
    private final String commandText;

    public IsExecutableCommand(UUID sessionId, String commandText, Function<Boolean, Void> onResultFunction, Function<String, Void> onErrorFunction) {
        super(onResultFunction, onErrorFunction);

        this.sessionId = sessionId;
        this.commandText = commandText;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public String getCommandText() {
        return commandText;
    }
}
