package t3.utils.docsview.editors.standalone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Editor widget for one value outside a table, e.g. the $id of a DBRef.
 */
public abstract class StandaloneEditor extends Composite {

	public StandaloneEditor(Composite parent) {
		super(parent, SWT.NONE);
	}

	public abstract void setValue(Object value);

	/**
	 * Returns the edited value, or null when the input is not a valid value.
	 */
	public abstract Object getValue();
}
