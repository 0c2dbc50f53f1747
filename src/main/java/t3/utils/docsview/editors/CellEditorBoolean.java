package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.logic.EditorLogicBoolean;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;

/**
 * In-table text editor for boolean values, parsed and formatted by EditorLogicBoolean.
 */
public class CellEditorBoolean extends TraversableTextCellEditor {

	public CellEditorBoolean(Composite parent) {
		super(parent);
	}

	@Override
	protected TextValueEditorLogic createEditorLogic() {
		// createEditorLogic runs inside the super constructor, so it must not rely on fields of
		// this class.
		return new EditorLogicBoolean();
	}
}
