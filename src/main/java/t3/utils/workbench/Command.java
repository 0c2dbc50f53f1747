package t3.utils.workbench;

import java.util.function.Function;

/**
 * A request sent through a {@link CommandExecutor}; its handler reports failures through the error
 * callback.
 */
public interface Command {

    /**
     * Receives a human-readable message when the command cannot be carried out.
     */
    Function<String, Void> getOnErrorFunction();
}
