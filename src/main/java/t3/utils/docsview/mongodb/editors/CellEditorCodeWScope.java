/*
 * Edits a BSON CodeWScope cell in a DialogEditorCodeWScope built with the given converter. OK
 * returns the dialog's content and any other close returns null, while the cell text comes from
 * the same converter.
 */
package t3.utils.docsview.mongodb.editors;

import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.TraversableDialogCellEditor;

public class CellEditorCodeWScope extends TraversableDialogCellEditor{

	protected DBValueConverter dbValueConverter;
	
	public CellEditorCodeWScope(Composite parent, DBValueConverter dbValueConverter) {
		super(parent);
		this.dbValueConverter = dbValueConverter;
	}

	@Override
	protected Object openDialog(Control cellEditorWindow) {
		DialogEditorCodeWScope dialog = new DialogEditorCodeWScope(getControl().getShell(), dbValueConverter);
		
		// The cell must hold a CodeWScope or null for this cast to succeed.
		dialog.setContent((CodeWScope)getValue());
		
		int dialogResult=dialog.open();
		if(Window.OK==dialogResult) {
			return dialog.getContent();
		}
		return null;
	}

	@Override
	protected void updateContents(Object value) {
		String asString=null;
		// CodeWScope extends Code, so this check admits it; other values show as null text.
		if(value!=null && value instanceof Code) {
			asString=dbValueConverter.convertValueToString(value);
		}
		super.updateContents(asString);
	}
}
