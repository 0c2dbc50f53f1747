package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.document.FieldType;

/**
 * Hands out the editors for the values of each FieldType: an in-table editor, an editor widget
 * for use outside a table and a modal dialog. Each returns null for a type it has no editor for.
 */
public abstract class CellEditorProvider {

	public abstract CellEditor createCellEditor(FieldType type, Composite parent);

	public abstract StandaloneEditor createStandaloneEditor(FieldType type, Composite parent);

	/**
	 * CellEditorString uses the dialog for FieldType.STRING without a null check, so a provider
	 * must supply one for strings.
	 */
	public abstract DialogEditor<?> createDialogEditor(FieldType type, Shell parent);
}
