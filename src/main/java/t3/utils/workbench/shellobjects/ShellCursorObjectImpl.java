/*
 * Holds a ShellCursorObject; skip and limit ignore their argument and return that same object,
 * count returns the constant 5, and toString returns fixed text.
 */
package t3.utils.workbench.shellobjects;

public class ShellCursorObjectImpl {

    private final ShellCursorObject parent;

    public ShellCursorObjectImpl(ShellCursorObject parent) {
        this.parent = parent;
    }

    public ShellCursorObject skip(int n) {
        return parent;
    }

    public ShellCursorObject limit(int n) {
        return parent;
    }

    public Integer count() {
        return 5;
    }


    public String toString() {
        return "cursor impl says 'hi!'";
    }

}
