package t3.utils.workbench;

import java.util.function.Function;

/**
 * Runs each command through the handler registered for its class.
 */
public interface CommandExecutor {

    void register(Class<?> commandClass, Function<Command, Void> commandHandler);

    void execute(Command command);
}
