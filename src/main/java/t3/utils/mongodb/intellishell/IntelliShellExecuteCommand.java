/*
 * Holds one execute request from the shell: the text to run, whether it goes straight to the
 * shell, and the function that takes each output part. Each instance gets a random UUID at
 * creation, so two requests with equal text still have distinct ids.
 */
package t3.utils.mongodb.intellishell;

import com.google.common.base.Strings;

import java.util.UUID;
import java.util.function.Function;

public class IntelliShellExecuteCommand {
    private final UUID id = UUID.randomUUID();
    private final String commandsText;
    private final boolean passDirectlyToShell;
    /**
     * Takes an IntelliShellOutputPart; the Void return type means any returned value can only be
     * null.
     */
    private final Function<IntelliShellOutputPart, Void> onResultFunction;

    public IntelliShellExecuteCommand(String commandsText, boolean passDirectlyToShell, Function<IntelliShellOutputPart, Void> onResultFunction) {
        // Null text becomes empty and surrounding whitespace is trimmed, so getCommandsText never
        // returns null or padded text.
        this.commandsText = Strings.nullToEmpty(commandsText).trim();
        this.passDirectlyToShell = passDirectlyToShell;
        this.onResultFunction = onResultFunction;
    }

    public UUID getId() {
        return id;
    }

    public String getCommandsText() {
        return commandsText;
    }

    public boolean isPassDirectlyToShell() {
        return passDirectlyToShell;
    }

    public Function<IntelliShellOutputPart, Void> getOnResultFunction() {
        return onResultFunction;
    }

    @Override
    public String toString() {
        return "IntelliShellExecuteCommand{" +
                "id=" + id +
                ", commandsText='" + commandsText + '\'' +
                ", passDirectlyToShell=" + passDirectlyToShell +
                ", onResultFunction=" + onResultFunction +
                '}';
    }
}
