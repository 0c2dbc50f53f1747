/*
 * Edits a BSON Code cell in a DialogEditorCode dialog, returning the dialog's content on OK and
 * null otherwise, and shows the cell as text through the supplied converter.
 */
package t3.utils.docsview.mongodb.editors;

import org.bson.types.Code;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.TraversableDialogCellEditor;

public class CellEditorCode extends TraversableDialogCellEditor{

	protected final DBValueConverter fieldToStringConverter;
	
	public CellEditorCode(Composite parent, DBValueConverter fieldToStringConverter) {
		super(parent);
		this.fieldToStringConverter=fieldToStringConverter;
	}

	@Override
	protected Object openDialog(Control cellEditorWindow) {
		DialogEditorCode dialog = new DialogEditorCode(getControl().getShell(), null);
		
		// The cast requires the cell to hold a Code or null; any other class throws
		// ClassCastException before the dialog opens.
		dialog.setContent((Code)getValue());
		
		int dialogResult=dialog.open();
		if(Window.OK==dialogResult) {
			return dialog.getContent();
		}
		return null;
	}

	@Override
	protected void updateContents(Object value) {
		String asString=null;
		// Values that are not Code leave the cell text null.
		if(value!=null && value instanceof Code) {
			asString=fieldToStringConverter.convertValueToString(value);			
		}
		super.updateContents(asString);
	}
}
