package t3.utils.docsview.editors.standalone;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.document.FieldType;

/**
 * Standalone text editor with a button that opens the provider's dialog for the field type on
 * the current value, e.g. the multi-line dialog for strings. Text the logic refuses opens the
 * dialog on null.
 */
@SuppressWarnings("rawtypes")
public class StandaloneTextDialogCellEditor extends StandaloneTextCellEditor {

	protected final FieldType fieldType;

	public StandaloneTextDialogCellEditor(Composite parent, TextValueEditorLogic editorLogic, FieldType fieldType, DBValueConverter dbValueConverter, CellEditorProvider cellEditorProvider) {
		super(parent, editorLogic, dbValueConverter, cellEditorProvider);
		this.fieldType=fieldType;

		((GridLayout)getLayout()).numColumns = 2;
		// Must come after the superclass created the Text, so the button takes the second column.
		createDialogButton(cellEditorProvider, fieldType);
	}
}
