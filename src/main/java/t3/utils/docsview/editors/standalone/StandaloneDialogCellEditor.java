package t3.utils.docsview.editors.standalone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.FieldType;

/**
 * Standalone editor for values edited only in a dialog: a read-only text shows the value and a
 * button opens the provider's dialog for the field type.
 */
public class StandaloneDialogCellEditor extends StandaloneEditor {

	protected final FieldType fieldType;
	protected final DBValueConverter dbValueConverter;
	protected final CellEditorProvider cellEditorProvider;

	private Text text;
	/**
	 * The value as last set. The Text only shows its string form, so getValue returns this field
	 * and never parses the text.
	 */
	private Object value;

	public StandaloneDialogCellEditor(Composite parent, FieldType fieldType, DBValueConverter dbValueConverter, CellEditorProvider cellEditorProvider) {
		super(parent);
		this.fieldType=fieldType;
		this.dbValueConverter=dbValueConverter;
		this.cellEditorProvider=cellEditorProvider;

		// Two columns: the read-only Text and the button that createDialogButton adds after it.
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		setLayout(gl);

		// A read-only Text rather than a Label, which would take '&' as a mnemonic.
		text = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Created after the Text, so the button lands in the second column.
		createDialogButton(cellEditorProvider, fieldType);
	}

	@Override
	public void setValue(Object value) {
		this.value=value;
		// Binary values are shown with their subtype, as in the table.
		text.setText(dbValueConverter.convertValueToString(value, true));
	}

	@Override
	public Object getValue() {
		return value;
	}
}
