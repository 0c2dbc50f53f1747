/*
 * Checked exception raised when the shell executable is not configured or cannot be found; its
 * constructors mirror those of Exception.
 */
package t3.dataman.gui.megashell;

public class ShellExecutableNotFoundException extends Exception {
    public ShellExecutableNotFoundException() {
        super();
    }

    public ShellExecutableNotFoundException(String message) {
        super(message);
    }

    public ShellExecutableNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ShellExecutableNotFoundException(Throwable cause) {
        super(cause);
    }
}
