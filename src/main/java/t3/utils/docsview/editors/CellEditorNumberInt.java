package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.logic.EditorLogicNumberInt;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;

/**
 * In-table text editor for 32-bit integers, parsed and formatted by EditorLogicNumberInt.
 */
public class CellEditorNumberInt extends TraversableTextCellEditor {

	public CellEditorNumberInt(Composite parent) {
		super(parent);
	}

	@Override
	protected TextValueEditorLogic createEditorLogic() {
		// This is called while the control is built, so each editor gets its own 32-bit integer
		// logic.
		return new EditorLogicNumberInt();
	}
}
