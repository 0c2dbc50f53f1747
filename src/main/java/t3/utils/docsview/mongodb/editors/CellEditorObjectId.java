/*
 * Text cell editor for ObjectId values that only supplies an EditorLogicObjectId from
 * createEditorLogic to the traversable text editor base class.
 */
package t3.utils.docsview.mongodb.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.TraversableTextCellEditor;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.docsview.mongodb.editors.logic.EditorLogicObjectId;

public class CellEditorObjectId extends TraversableTextCellEditor {

	public CellEditorObjectId(Composite parent) {
		super(parent);
	}

	@Override
	protected TextValueEditorLogic createEditorLogic() {
		return new EditorLogicObjectId();
	}

}
