/*
 * An output part that holds a driver Cursor over a command's documents together with the
 * ShellOutput it belongs to.
 */
package t3.utils.mongodb.intellishell;

import com.mongodb.Cursor;

import t3.dataman.gui.megashell.ShellOutput;

public class IntelliShellLiveCursor extends IntelliShellOutputPart {
    private final Cursor cursor;

    public IntelliShellLiveCursor(Cursor cursor, IntelliShellCommand command, boolean mayHaveChangedConnectionStatus, ShellOutput shellOutput) {
        // The title is fixed to "Documents"; the connection-status flag comes from the caller.
        super("Documents", command, mayHaveChangedConnectionStatus, shellOutput);
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public String toString() {
        return "IntelliShellLiveCursor{" +
                "cursor=" + cursor +
                "} " + super.toString();
    }
}
