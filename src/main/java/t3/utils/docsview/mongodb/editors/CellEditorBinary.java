/*
 * Edits a BSON binary cell through DialogEditorBinary. openDialog turns the current cell value
 * into a Binary, seeds the dialog with it and returns the edited Binary only on OK, while
 * updateContents renders the cell text with the supplied converter.
 */
package t3.utils.docsview.mongodb.editors;

import java.util.UUID;

import org.bson.types.Binary;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.pmw.tinylog.Logger;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.TraversableDialogCellEditor;
import t3.utils.mongodb.UUIDHelpers;

public class CellEditorBinary extends TraversableDialogCellEditor {

	protected final DBValueConverter fieldToStringConverter;
	
	public CellEditorBinary(Composite parent, DBValueConverter fieldToStringConverter) {
		super(parent);
		this.fieldToStringConverter=fieldToStringConverter;
	}

	@Override
	protected Object openDialog(Control cellEditorWindow) {
		DialogEditorBinary dialog = new DialogEditorBinary(getControl().getShell(), null);
		Object value=getValue();
		// A null cell becomes an empty Binary, which the dialog shows as subtype 0 with no data.
		if(null==value) value=new Binary(new byte[0]);
		if(value instanceof byte[]) {
			value=new Binary((byte)0, (byte[])value);
		}
		// The driver hands over binary subtype 3 as a UUID.
		if(value instanceof UUID) {
			value=UUIDHelpers.toLegacyBinary((UUID)value);
		}
		// Any other class is logged and gives null, so the dialog never opens.
		if(!(value instanceof Binary)) {
			Logger.error("Unexpected class returned as value. Expected Binary got {0}",value.getClass());
			return null;
		}
		
		dialog.setContent(value);
		
		int dialogResult=dialog.open();
		// Only OK from the dialog yields a new value; any other result returns null.
		if(Window.OK==dialogResult) {
			return dialog.getContent();
		}
		return null;
	}

	@Override
	protected void updateContents(Object value) {
		// A null value is shown as the literal text "null". Other values use the converter's
		// two-argument form with true.
		String asString="null";
		if(value!=null) {
			asString=fieldToStringConverter.convertValueToString(value, true);
		}
		super.updateContents(asString);
	}
}
