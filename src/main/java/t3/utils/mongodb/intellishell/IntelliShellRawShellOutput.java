package t3.utils.mongodb.intellishell;

import t3.dataman.gui.megashell.ShellOutput;

/**
 * When javascript is run directly in the shell (for instance 'while(i++) ...'), then we'll just 'dump' the text
 * there.
 */
public class IntelliShellRawShellOutput extends IntelliShellOutputPart {
    /**
     * Wraps the whole shell output without splitting it into documents or arrays.
     */
    public IntelliShellRawShellOutput(ShellOutput shellOutput, IntelliShellCommand command) {
        super("Shell Output", command, true, shellOutput);
    }

    @Override
    public String toString() {
        return "IntelliShellRawShellOutput{} " + super.toString();
    }
}
