package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;

/**
 * Creates balloon tool tips that stay under a Text until their owner hides them.
 */
public final class ToolTipFactory {

    private ToolTipFactory() {
    }

    /**
     * Creates a balloon tool tip below the anchor. It is not shown yet and does not hide itself;
     * the caller shows, hides and disposes it.
     */
    public static ToolTip createManualToolTip(Text anchor, String title, String message) {
        // The tip belongs to the anchor's shell and is disposed with it.
        ToolTip toolTip = new ToolTip(anchor.getShell(), SWT.BALLOON | SWT.ICON_INFORMATION);
        toolTip.setText(title);
        toolTip.setMessage(message);
        toolTip.setAutoHide(false);
        updateToolTipPosition(toolTip, anchor);
        return toolTip;
    }

    /**
     * Moves the tool tip to the bottom left corner of the anchor, e.g. after the anchor moved.
     */
    public static void updateToolTipPosition(ToolTip toolTip, Text anchor) {
        // Display coordinates of the anchor's bottom left corner, which is what
        // ToolTip.setLocation takes; call again after the anchor moves.
        Point location = anchor.toDisplay(0, anchor.getSize().y);
        toolTip.setLocation(location);
    }
}
