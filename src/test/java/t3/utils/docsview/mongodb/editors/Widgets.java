package t3.utils.docsview.mongodb.editors;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Finds and drives the widgets of the dialogs under test.
 */
final class Widgets {

    private Widgets() {
    }

    /** All controls of the given class below the root, in tree order. */
    static <T extends Control> List<T> all(Composite root, Class<T> type) {
        // Depth-first, each control before its children. A matching Composite is searched into as
        // well.
        List<T> found = new ArrayList<>();
        for (Control c : root.getChildren()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Composite) {
                found.addAll(all((Composite) c, type));
            }
        }
        return found;
    }

    static Button button(Composite root, String text) {
        for (Button b : all(root, Button.class)) {
            if (b.getText().equals(text)) {
                return b;
            }
        }
        // An AssertionError, so a missing button fails the test with its label.
        throw new AssertionError("no button " + text);
    }

    /** Selects the widget, e.g. presses a button or picks a combo item, as a click would. */
    static void select(Control c) {
        // Only the event is sent; selection state and combo text are not changed, so callers set
        // those first.
        c.notifyListeners(SWT.Selection, new Event());
    }

    /** The label texts of a shell, e.g. the message of a message dialog. */
    static String labels(Shell shell) {
        StringBuilder text = new StringBuilder();
        for (Label l : all(shell, Label.class)) {
            text.append(l.getText()).append('\n');
        }
        return text.toString();
    }

    /**
     * Runs the action on the shell with the title as soon as it is open; until then, the retry
     * runs every 300 ms, e.g. to type into a native dialog. Needed for modal dialogs the code
     * under test opens and waits for.
     */
    static void whenOpen(String title, Consumer<Shell> action, Runnable retry) {
        Display display = Display.getDefault();
        // timerExec runs only while the UI thread dispatches events, which is the case inside a
        // modal dialog's loop. That is why this is registered before the action that opens the
        // dialog.
        display.timerExec(300, () -> {
            for (Shell s : display.getShells()) {
                // isVisible skips a shell that exists but is not open yet.
                if (s.getText().equals(title) && s.isVisible()) {
                    action.accept(s);
                    return;
                }
            }
            if (retry != null) {
                retry.run();
            }
            // The timer runs once, so it is scheduled again until the shell appears. Nothing stops
            // it if the shell never opens.
            whenOpen(title, action, retry);
        });
    }

    /** Closes the message dialog with the title once it opens and keeps its text in the buffer. */
    static void closeWhenOpen(String title, StringBuilder message) {
        whenOpen(title, s -> {
            message.append(labels(s));
            s.close();
        }, null);
    }
}
