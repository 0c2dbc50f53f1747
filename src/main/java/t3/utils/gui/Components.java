package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Small factories of the widgets and layouts the views share.
 */
public final class Components {
    private Components() {
    }

    public static GridLayout zeroMarginGridLayout(int numColumns) {
        GridLayout layout = new GridLayout(numColumns, false);
        // No margins, so a nested composite adds no padding of its own.
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        return layout;
    }

    /**
     * A flat button for an icon. Its data is "exited" while the mouse is outside it, so a click
     * released outside the button can be ignored.
     */
    public static Button createIconButton(Composite parent) {
        Button button = new Button(parent, SWT.FLAT);
        // Cleared again on enter; a click listener can check for "exited" to ignore the release.
        button.addListener(SWT.MouseExit, e -> button.setData("exited"));
        button.addListener(SWT.MouseEnter, e -> button.setData(null));
        return button;
    }
}
