/*
 * Keeps the plain label apart, so the accelerator's key text can be written after a tab.
 */
package t3.utils.gui;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * A menu item that shows its accelerator's keys beside its label.
 */
public class AccMenuItem extends MenuItem {
    /**
     * Held without the key text, so a second accelerator replaces the old suffix instead of adding
     * another.
     */
    private String label = "";

    public AccMenuItem(Menu parent, int style) {
        super(parent, style);
    }

    @Override
    public void setText(String text) {
        label = text;
        super.setText(text);
    }

    @Override
    public void setAccelerator(int accelerator) {
        super.setAccelerator(accelerator);
        super.setText(label + "\t" + org.eclipse.jface.action.LegacyActionTools.convertAccelerator(accelerator));
    }

    /**
     * Empty, so SWT allows this subclass of MenuItem.
     */
    @Override
    protected void checkSubclass() {
    }
}
