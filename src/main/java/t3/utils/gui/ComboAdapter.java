package t3.utils.gui;

import org.eclipse.jface.fieldassist.ComboContentAdapter;

/**
 * Lets content proposals read and write the text of a Combo.
 */
public class ComboAdapter extends ComboContentAdapter {
}
