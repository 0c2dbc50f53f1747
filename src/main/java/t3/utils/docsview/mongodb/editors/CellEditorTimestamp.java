/*
 * Text cell editor for BSON timestamp values that only supplies an EditorLogicTimestamp from
 * createEditorLogic to the traversable text editor base class.
 */
package t3.utils.docsview.mongodb.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.TraversableTextCellEditor;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.docsview.mongodb.editors.logic.EditorLogicTimestamp;

public class CellEditorTimestamp extends TraversableTextCellEditor {

	public CellEditorTimestamp(Composite parent) {
		super(parent);
	}

	@Override
	protected TextValueEditorLogic createEditorLogic() {
		return new EditorLogicTimestamp();
	}
}
