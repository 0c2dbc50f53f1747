/*
 * Text cell editor for BSON symbol values that only supplies an EditorLogicSymbol from
 * createEditorLogic to the traversable text editor base class.
 */
package t3.utils.docsview.mongodb.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.TraversableTextCellEditor;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.docsview.mongodb.editors.logic.EditorLogicSymbol;

public class CellEditorSymbol extends TraversableTextCellEditor {

	public CellEditorSymbol(Composite parent) {
		super(parent);
	}

	@Override
	protected TextValueEditorLogic createEditorLogic() {
		return new EditorLogicSymbol();
	}
}
