package t3.utils.workbench;

/**
 * Registers a set of command handlers with an executor.
 */
public interface CommandsRegistry {

    void registerCommands(CommandExecutor executor);
}
