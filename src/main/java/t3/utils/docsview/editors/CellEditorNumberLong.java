package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.logic.EditorLogicNumberLong;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;

/**
 * In-table text editor for 64-bit integers, parsed and formatted by EditorLogicNumberLong.
 */
public class CellEditorNumberLong extends TraversableTextCellEditor {

	public CellEditorNumberLong(Composite parent) {
		super(parent);
	}

	@Override
	protected TextValueEditorLogic createEditorLogic() {
		// This is called while the control is built, so each editor gets its own 64-bit integer
		// logic.
		return new EditorLogicNumberLong();
	}
}
