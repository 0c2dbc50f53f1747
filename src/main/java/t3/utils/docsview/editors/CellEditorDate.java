package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.logic.EditorLogicDate;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;

/**
 * In-table text editor for dates, parsed and formatted by EditorLogicDate.
 */
public class CellEditorDate extends TraversableTextCellEditor {

	public CellEditorDate(Composite parent) {
		super(parent);
	}

	@Override
	protected TextValueEditorLogic createEditorLogic() {
		// This is called while the control is built, so each editor gets its own date logic.
		return new EditorLogicDate();
	}
}
