package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.logic.EditorLogicNumber;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;

/**
 * In-table text editor for double values, parsed and formatted by EditorLogicNumber.
 */
public class CellEditorNumber extends TraversableTextCellEditor {

	public CellEditorNumber(Composite parent) {
		super(parent);
	}

	@Override
	protected TextValueEditorLogic createEditorLogic() {
		// This is called while the control is built, so each editor gets its own number logic.
		return new EditorLogicNumber();
	}
}
