package t3.utils.docsview.mongodb;

import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

import t3.utils.docsview.DocsViewContainer;
import t3.utils.document.Field;

/**
 * Acts in the program's window as a user does: picks items of a documents view's popup menu and
 * answers the dialogs that open, from a poller on the display's timer.
 */
public class UserActions {
    /**
     * The default display; every method here must run on its thread.
     */
    private static final Display display = Display.getDefault();
    private final Shell shell;
    /**
     * Queued answers are "text|button" strings or option consumers, taken from the head.
     */
    private final Deque<Object> answers = new ArrayDeque<>();
    private boolean isStopped;
    /** The texts of the dialogs answered, in order. */
    public final List<String> seen = new ArrayList<>();

    /**
     * Starts answering the dialogs of the program's window.
     */
    public UserActions(Shell shell) {
        this.shell = shell;
        // Starts the poller at once; it reschedules itself until stopped or the shell is disposed.
        answerDialogs();
    }

    /**
     * Takes effect at the next tick, which then neither answers nor reschedules.
     */
    public void stop() {
        isStopped = true;
    }

    /**
     * Runs the event loop while waiting, so the poller and async work go on; fails after 20
     * seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * Depth first with parents before children, so labels are seen in layout order.
     */
    private static void collect(Control control, List<Control> out) {
        out.add(control);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collect(child, out);
            }
        }
    }

    private static Button button(List<Control> controls, String text) {
        // Strips the & of mnemonics so "&OK" matches "OK"; gives null when no button matches.
        return (Button) controls.stream().filter(c -> c instanceof Button && text.equals(((Button) c).getText().replace("&", "")))
                .findFirst().orElse(null);
    }

    /**
     * Answers the dialogs that open, one answer each: "text|button" types the text into the
     * dialog's text box and presses the button ("OK" when no button is given); an answer made by
     * {@link #options} fills in an options dialog and presses OK. A dialog that opens when no
     * answer is waiting, such as a summary, is read and closed with OK.
     */
    public void answer(Object... texts) {
        answers.addAll(Arrays.asList(texts));
        // Returns only once every queued answer has been taken, one per dialog.
        waitFor(answers::isEmpty);
    }

    /**
     * An answer for an options dialog: each setting selects the radio or check button of that
     * text, "text=false" clears a check button, and "label:=value" types the value into the box
     * after the label.
     */
    public static Consumer<List<Control>> options(String... settings) {
        return controls -> {
            for (String setting : settings) {
                if (setting.contains(":=")) {
                    // Limit 2 lets the value itself contain ":=".
                    String[] parts = setting.split(":=", 2);
                    Control label = controls.stream().filter(c -> c instanceof Label && ((Label) c).getText().equals(parts[0] + ":")).findFirst().get();
                    Control[] siblings = label.getParent().getChildren();
                    ((Text) siblings[Arrays.asList(siblings).indexOf(label) + 1]).setText(parts[1]);
                } else {
                    Button choice = button(controls, setting.replace("=false", ""));
                    if ((choice.getStyle() & SWT.RADIO) != 0) {
                        // Setting a radio button from code does not clear the others in its group,
                        // so all siblings are cleared first; they must all be buttons.
                        Arrays.stream(choice.getParent().getChildren()).forEach(c -> ((Button) c).setSelection(false));
                    }
                    choice.setSelection(!setting.endsWith("=false"));
                }
            }
        };
    }

    @SuppressWarnings("unchecked")
    private void answerDialogs() {
        if (isStopped || shell.isDisposed()) {
            return;
        }
        Shell[] shells = shell.getShells();
        // The newest child shell is taken as the dialog; one not yet visible is left for a later
        // tick.
        Shell dialog = shells.length == 0 ? null : shells[shells.length - 1];
        if (dialog != null && dialog.isVisible()) {
            List<Control> controls = new ArrayList<>();
            collect(dialog, controls);
            // Any radio button marks an options dialog.
            boolean isOptions = controls.stream().anyMatch(c -> c instanceof Button && (c.getStyle() & SWT.RADIO) != 0);
            Object next = answers.peek();
            // answer[0] is the text to type and answer[1] the button; with no string waiting it is
            // "|OK".
            String[] answer = (next instanceof String ? (String) next : "|OK").split("\\|", -1);
            boolean hasText = controls.stream().anyMatch(c -> c instanceof Text);
            Button button = button(controls, answer[1]);
            // A consumer is applied only to an options dialog, which it fills in before OK is
            // pressed.
            if (next instanceof Consumer && isOptions) {
                answers.poll();
                ((Consumer<List<Control>>) next).accept(controls);
                answer[0] = "";
            } else if (next instanceof Consumer || isOptions || button == null || answer[0].isEmpty() == hasText) {
                // Not the dialog the answer is for, such as a summary that opened meanwhile: read and close it.
                answer[0] = "";
                button = button(controls, "OK");
            } else if (!answers.isEmpty()) {
                answers.poll();
            }
            // Every label is recorded, also in dialogs closed unanswered.
            for (Control control : controls) {
                if (control instanceof Label) {
                    seen.add(((Label) control).getText());
                } else if (control instanceof Text && !answer[0].isEmpty()) {
                    ((Text) control).setText(answer[0]);
                }
            }
            // With no button found the dialog stays open and is tried again 50 ms later.
            if (button != null) {
                button.notifyListeners(SWT.Selection, new Event());
            }
        }
        display.timerExec(50, this::answerDialogs);
    }

    public static void select(DocsViewContainer view, Field... fields) {
        view.getDocsView().getDocsTreeView().getTreeViewer().setSelection(new StructuredSelection(fields), true);
    }

    /** Opens the popup menu of the view on its selection and picks the item, as from the right mouse button. */
    public static void menu(DocsViewContainer view, String... path) {
        Menu menu = view.getDocsView().getDocsTreeView().getTreeViewer().getControl().getMenu();
        // Fires the menu's show listeners, which may build or enable its items, as opening it
        // does.
        menu.notifyListeners(SWT.Show, new Event());
        for (String name : path) {
            MenuItem item = Arrays.stream(menu.getItems()).filter(i -> i.getText().equals(name)).findFirst()
                    .orElseThrow(() -> new AssertionError("no menu item " + name));
            if (item.getMenu() != null) {
                menu = item.getMenu();
            } else {
                // The final item fires later on the display thread, so a modal dialog it opens
                // does not block this call; the caller's next wait dispatches it.
                display.asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
            }
        }
    }

    /** Picks an item of the context menu of a database in the program's tree and returns the tab it opens. */
    public static <T extends Control> T openFromTree(Shell shell, String database, String menuItem, Class<T> type) {
        // The shell's second child holds the database tree first and the tab folder second.
        Tree tree = (Tree) ((Composite) shell.getChildren()[1]).getChildren()[0];
        // setSelection replaces the selection, so with several matches the last wins.
        Arrays.stream(tree.getItems()).filter(i -> i.getText().equals(database)).forEach(tree::setSelection);
        Menu menu = tree.getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        // Fires at once, not through asyncExec as menu does.
        Arrays.stream(menu.getItems()).filter(i -> i.getText().equals(menuItem)).findFirst()
                .orElseThrow(() -> new AssertionError("no menu item " + menuItem)).notifyListeners(SWT.Selection, new Event());
        return tab(shell, type);
    }

    /** Waits for the selected tab of the program's window to hold a control of the type. */
    public static <T extends Control> T tab(Shell shell, Class<T> type) {
        CTabFolder tabs = (CTabFolder) ((Composite) shell.getChildren()[1]).getChildren()[1];
        // The disposed check skips a tab that is closing.
        waitFor(() -> tabs.getSelection() != null && type.isInstance(tabs.getSelection().getControl())
                && !tabs.getSelection().getControl().isDisposed());
        return type.cast(tabs.getSelection().getControl());
    }
}
