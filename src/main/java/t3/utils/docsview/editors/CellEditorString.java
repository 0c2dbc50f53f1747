package t3.utils.docsview.editors;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.docsview.editors.logic.EditorLogicString;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.document.FieldType;

/**
 * In-table text editor for strings, shown on one line with JSON escapes. Ctrl+Enter opens the
 * provider's multi-line dialog on the current text and applies what it returns.
 */
public class CellEditorString extends TraversableTextCellEditor {

	protected final CellEditorProvider cellEditorProvider;

	/**
	 * Set while the dialog is open, so that the focus moving to the dialog does not end the edit.
	 */
	private boolean dialogOpen;

	public CellEditorString(Composite parent, CellEditorProvider cellEditorProvider) {
		super(parent);
		this.cellEditorProvider=cellEditorProvider;
	}

	@Override
	protected TextValueEditorLogic createEditorLogic() {
		return new EditorLogicString();
	}

	@Override
	protected Control createControl(Composite parent) {
		Control control=super.createControl(parent);
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter from either the main keys or the keypad counts, but only with Ctrl held.
				// Plain Enter is left to the Text and still applies the edit.
				if((SWT.CR==e.character || SWT.KEYPAD_CR==e.keyCode) && (SWT.CTRL&e.stateMask)!=0) {
					// This keeps the key from also reaching the Text as an ordinary Enter, which
					// would end the edit before the dialog opens.
					e.doit=false;
					openMultilineDialog();
				}
			}
		});
		return control;
	}

	/**
	 * The editor handles the loss of focus itself (see focusLost), so the viewer must not.
	 */
	@Override
	protected boolean dependsOnExternalFocusListener() {
		return false;
	}

	@Override
	protected void focusLost() {
		if(!dialogOpen) {
			super.focusLost();
		}
	}

	/**
	 * Text with a broken escape opens the dialog empty; cancelling the dialog keeps the text.
	 */
	protected void openMultilineDialog() {
		DialogEditor<?> dialog=cellEditorProvider.createDialogEditor(FieldType.STRING, getControl().getShell());
		// For text with a broken escape, getValue gives null, and the dialog treats null as empty.
		dialog.setContent(getValue());
		dialogOpen=true;
		int dialogResult;
		// The finally block clears the flag even if open throws. Otherwise focusLost would never
		// end the edit again.
		try {
			dialogResult=dialog.open();
		} finally {
			dialogOpen=false;
		}
		if(Window.OK==dialogResult) {
			// The edit is applied at once with the dialog's text and ends there. Cancel leaves the
			// cell text as it was.
			setValue(dialog.getContent());
			markDirty();
			fireApplyEditorValue();
		}
	}
}
