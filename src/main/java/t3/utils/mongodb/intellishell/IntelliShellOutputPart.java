/*
 * Base type for results produced by an IntelliShellCommand: a display title, the producing
 * command, whether the connection status may have changed, and a ShellOutput that may be null. All
 * fields are final and set in the constructor, and subclasses add their own payload, such as a
 * cursor or a collection method call.
 */
package t3.utils.mongodb.intellishell;

import t3.dataman.gui.megashell.ShellOutput;

public abstract class IntelliShellOutputPart {
    private final String title;
    private final IntelliShellCommand command;
    private final boolean mayHaveChangedConnectionStatus;
    private final ShellOutput shellOutput;

    public IntelliShellOutputPart(String title, IntelliShellCommand command, boolean mayHaveChangedConnectionStatus, ShellOutput shellOutput) {
        this.title = title;
        this.command = command;
        this.mayHaveChangedConnectionStatus = mayHaveChangedConnectionStatus;
        this.shellOutput = shellOutput;
    }

    public String getTitle() {
        return title;
    }

    public IntelliShellCommand getCommand() {
        return command;
    }

    /**
     * IntelliShellLiveDocumentCollection always passes false here, while IntelliShellLiveCursor
     * passes through whatever its caller supplies.
     */
    public boolean getMayHaveChangedConnectionStatus() {
        return mayHaveChangedConnectionStatus;
    }

    public ShellOutput getShellOutput() {
        return shellOutput;
    }

    @Override
    public String toString() {
        return "IntelliShellOutputPart{" +
                "title='" + title + '\'' +
                ", command=" + command +
                ", mayHaveChangedConnectionStatus=" + mayHaveChangedConnectionStatus +
                ", shellOutput=" + shellOutput +
                '}';
    }
}
