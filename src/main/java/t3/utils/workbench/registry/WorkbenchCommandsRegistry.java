/*
 * Maps each of four workbench command types to the handler that serves it once this registry is
 * handed an executor. The handlers for creating sessions, executing command text and closing
 * sessions all get the one WorkbenchState given to the constructor, so they work on the same
 * shared state.
 */
package t3.utils.workbench.registry;

import t3.utils.workbench.CommandExecutor;
import t3.utils.workbench.CommandsRegistry;
import t3.utils.workbench.commands.CloseSessionCommand;
import t3.utils.workbench.commands.CreateSessionCommand;
import t3.utils.workbench.commands.ExecuteCommandTextCommand;
import t3.utils.workbench.commands.IsExecutableCommand;
import t3.utils.workbench.handlers.CloseSessionHandler;
import t3.utils.workbench.handlers.CreateSessionHandler;
import t3.utils.workbench.handlers.ExecuteCommandTextHandler;
import t3.utils.workbench.handlers.IsExecutableHandler;
import t3.utils.workbench.state.WorkbenchState;

public class WorkbenchCommandsRegistry implements CommandsRegistry {

    private final WorkbenchState workbenchState;

    public WorkbenchCommandsRegistry(WorkbenchState workbenchState) {
        this.workbenchState = workbenchState;
    }

    @Override
    public void registerCommands(CommandExecutor executor) {
        executor.register(CreateSessionCommand.class, new CreateSessionHandler(workbenchState));
        // The executability handler is built without the shared state, unlike the other three.
        executor.register(IsExecutableCommand.class, new IsExecutableHandler());
        executor.register(ExecuteCommandTextCommand.class, new ExecuteCommandTextHandler(workbenchState));
        executor.register(CloseSessionCommand.class, new CloseSessionHandler(workbenchState));
    }
}
