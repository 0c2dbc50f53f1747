/*
 * Error-only command carrying the id of the session to close; an unknown id is reported through
 * the error callback.
 */
package t3.utils.workbench.commands;

import java.util.UUID;
import java.util.function.Function;

import t3.utils.workbench.ErrorOnlyCommand;

public class CloseSessionCommand extends ErrorOnlyCommand {

    private final UUID sessionId;

    public CloseSessionCommand(UUID sessionId, Function<String, Void> onErrorFunction) {
        super(onErrorFunction);

        this.sessionId = sessionId;
    }


    public UUID getSessionId() {
        return sessionId;
    }
}
