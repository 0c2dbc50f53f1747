package t3.utils.docsview.editors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DBValueConverter;

/**
 * Modal dialog that edits one value of type T. The value is handed in with setContent before
 * open(); getContent gives the edited value after open() returned OK.
 */
public abstract class DialogEditor<T> extends Dialog {

	/**
	 * May be null; only the dialogs that show values as text use it.
	 */
	protected DBValueConverter dbValueConverter;

	public DialogEditor(Shell parentShell, DBValueConverter dbValueConverter) {
		super(parentShell);
		this.dbValueConverter=dbValueConverter;
	}

	public abstract void setContent(Object content);

	/**
	 * This is only meaningful after open returned OK. Before that it gives back what setContent
	 * was handed.
	 */
	public abstract T getContent();
}
