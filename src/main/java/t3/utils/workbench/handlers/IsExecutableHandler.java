/*
 * Answers is-executable commands through their Boolean result callback and needs no workbench
 * state. After the type check, the answer depends only on the text being non-null: any non-null
 * text yields true, even blank text.
 */
package t3.utils.workbench.handlers;

import java.util.function.Function;

import t3.utils.workbench.Command;
import t3.utils.workbench.commands.IsExecutableCommand;

public class IsExecutableHandler implements Function<Command, Void> {

    public IsExecutableHandler() {
    }

    @Override
    public Void apply(Command command) {
        // Validate command.
        if (!(command instanceof IsExecutableCommand)) {
            command.getOnErrorFunction().apply(getClass().getSimpleName() + " does not support execution of commands of type '" + command.getClass() + "'.");
            return null;
        }
        IsExecutableCommand isExecutableCommand = (IsExecutableCommand) command;

        isExecutableCommand.getOnResultFunction().apply(isExecutableCommand.getCommandText() != null);
        return null;
    }


}
