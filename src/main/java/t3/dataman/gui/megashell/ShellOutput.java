/*
 * Immutable result of one shell execution: the output text, its line count, a ShellStatus and
 * whether the shell process failed to start. Constructors that take no status fill in
 * ShellStatus(false, null, null, null, null, null). Constructors that take no flag set it to
 * false.
 */
package t3.dataman.gui.megashell;

public class ShellOutput {
    private final String text;

    private final int lineCount;

    private final ShellStatus shellStatus;

    private final boolean shellProcessFailedToStart;

    public ShellOutput(String text, int lineCount) {
        this(text, lineCount, new ShellStatus(false, null, null, null, null,
            null));
    }

    public ShellOutput(String text, int lineCount, boolean shellProcessFailedToStart) {
        this(text, lineCount, new ShellStatus(false, null, null, null, null,
            null), shellProcessFailedToStart);
    }

    /**
     * Leaves shellProcessFailedToStart false; only the four-argument constructor can report a
     * start failure together with a real status.
     */
    public ShellOutput(String text, int lineCount, ShellStatus shellStatus) {
        this.text = text;
        this.lineCount = lineCount;
        this.shellStatus = shellStatus;
        this.shellProcessFailedToStart = false;
    }

    public ShellOutput(String text, int lineCount, ShellStatus shellStatus, boolean shellProcessFailedToStart) {
        this.text = text;
        this.lineCount = lineCount;
        this.shellStatus = shellStatus;
        this.shellProcessFailedToStart = shellProcessFailedToStart;
    }

    public String getText() {
        return text;
    }

    public int getLineCount() {
        return lineCount;
    }

    public ShellStatus getShellStatus() {
        return shellStatus;
    }

    public boolean isShellProcessFailedToStart() {
        return shellProcessFailedToStart;
    }

    @Override
    public String toString() {
        return "ShellOutput{" +
            "text='" + text + '\'' +
            ", lineCount=" + lineCount +
            ", shellStatus=" + shellStatus +
            ", shellProcessFailedToStart=" + shellProcessFailedToStart +
            '}';
    }
}
