/*
 * Edits a DBRef cell through DialogEditorDBRef, which receives both the converter and the cell
 * editor provider. OK returns the dialog's content and other results return null, while the cell
 * text is rendered by the converter.
 */
package t3.utils.docsview.mongodb.editors;

import com.mongodb.DBRef;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.TraversableDialogCellEditor;

public class CellEditorDBRef extends TraversableDialogCellEditor {

	protected final DBValueConverter dbValueConverter;
	/**
	 * Handed on unchanged to each DialogEditorDBRef this editor opens.
	 */
	protected final CellEditorProvider cellEditorProvider;
	
	public CellEditorDBRef(Composite parent, DBValueConverter dbValueConverter, CellEditorProvider cellEditorProvider) {
		super(parent);
		this.dbValueConverter=dbValueConverter;
		this.cellEditorProvider=cellEditorProvider;
	}

	@Override
	protected Object openDialog(Control cellEditorWindow) {
		DialogEditorDBRef dialog = new DialogEditorDBRef(getControl().getShell(), dbValueConverter, cellEditorProvider);
		
		// Requires a DBRef or null in the cell, or the cast throws.
		dialog.setContent((DBRef)getValue());
		
		int dialogResult=dialog.open();
		if(Window.OK==dialogResult) {
			return dialog.getContent();
		}
		return null;
	}

	@Override
	protected void updateContents(Object value) {
		String asString=null;
		// Values that are not DBRef are shown as null text.
		if(value!=null && value instanceof DBRef) {
			asString=dbValueConverter.convertValueToString(value);
		}
		super.updateContents(asString);
	}
}
