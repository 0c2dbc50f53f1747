/*
 * Dispatches each command to a handler function keyed by the command's exact runtime class.
 * registerCommands passes this executor to a registry so it can call register for each handler.
 * When execute finds no match, the command's own error callback receives a message and nothing is
 * thrown.
 */
package t3.utils.workbench;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Basic implementation of CommandExecutor.
 */
public class DefaultCommandExecutor implements CommandExecutor {

    private final Map<Class<?>, Function<Command, Void>> handlers = new HashMap<>();

    public void registerCommands(CommandsRegistry commandsRegistry) {
        commandsRegistry.registerCommands(this);
    }

    @Override
    public void register(Class<?> commandClass, Function<Command, Void> commandHandler) {
        // A second handler for the same class is refused, so an earlier registration is never
        // silently replaced.
        if ( handlers.containsKey(commandClass) )
            throw new RuntimeException("A handler is already registered for command type '" + commandClass + "': "+ handlers.get(commandClass));

        handlers.put(commandClass, commandHandler);
    }

    public void execute(Command command) {
        Class<?> commandClass = command.getClass();

        // The key is the exact class, so a subclass of a registered command type finds no handler.
        if (handlers.containsKey(commandClass)) {
            handlers.get(commandClass).apply(command);
        } else {
            command.getOnErrorFunction()
                    .apply("No handler was found for command type '" + commandClass + "'.");
        }
    }

}
