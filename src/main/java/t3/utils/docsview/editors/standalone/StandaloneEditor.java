package t3.utils.docsview.editors.standalone;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.document.FieldType;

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

	/**
	 * Adds a "..." button that opens the provider's dialog for the field type on the current value
	 * and takes the value the dialog returns; cancelling keeps the value.
	 */
	protected Button createDialogButton(final CellEditorProvider cellEditorProvider, final FieldType fieldType) {
		Button button = new Button(this, SWT.PUSH);
		button.setText("...");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A new dialog is created on every click, parented on this editor's shell.
				DialogEditor<?> dialog=cellEditorProvider.createDialogEditor(fieldType, getShell());
				// The dialog starts from getValue. In a text editor that is the parsed text, or
				// null when the logic refuses it.
				dialog.setContent(getValue());
				// Only OK takes the dialog's content. Cancelling or closing the dialog leaves the
				// editor as it was.
				if(Window.OK==dialog.open()) {
					setValue(dialog.getContent());
				}
			}
		});
		return button;
	}
}
