package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialogs with buttons of the caller's choice.
 */
public final class MessageDialogs {
    private MessageDialogs() {
    }

    /**
     * Opens a modal message dialog with five buttons and waits until it is closed.
     *
     * @param kind          the kind of dialog, e.g. {@link MessageDialog#QUESTION}
     * @param defaultToLast true to make the last button the default one, false for the first
     * @return the index of the pressed button, or -1 if the dialog was closed otherwise
     */
    public static int openDialog(Shell parent, String title, String message, int kind,
            String label0, String label1, String label2, String label3, String label4, boolean defaultToLast) {
        // No image of its own; the kind picks the icon. Index 4 makes label4 the default button.
        MessageDialog dialog = new MessageDialog(parent, title, null, message, kind,
                defaultToLast ? 4 : 0, label0, label1, label2, label3, label4);
        return dialog.open();
    }
}
