package t3.utils.docsview.editors;

import java.util.regex.Pattern;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * In-table editor for regular expressions; the button opens DialogEditorPattern.
 */
public class CellEditorPattern extends TraversableDialogCellEditor {

	public CellEditorPattern(Composite parent) {
		super(parent);
	}

	@Override
	protected Object openDialog(Control cellEditorWindow) {
		// No converter is passed, because the pattern dialog does not use one.
		DialogEditorPattern dialog = new DialogEditorPattern(getControl().getShell(), null);
		dialog.setContent((Pattern)getValue());

		int dialogResult=dialog.open();
		if(Window.OK==dialogResult) {
			return dialog.getContent();
		}
		// Null means cancelled, and DialogCellEditor then keeps the current value.
		return null;
	}

	@Override
	protected void updateContents(Object value) {
		String asString=null;
		// Values that are not a Pattern leave the cell text null.
		if(value instanceof Pattern) {
			asString=DialogEditorPattern.toText((Pattern)value);
		}
		super.updateContents(asString);
	}
}
