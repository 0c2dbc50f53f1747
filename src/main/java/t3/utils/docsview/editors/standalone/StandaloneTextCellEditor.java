/*
 * Shows one value in a bordered single-line Text that fills the width, and hands all conversion to
 * the given TextValueEditorLogic. setValue asks the logic for the text of a value, and getValue
 * gives the current text back to the logic to parse. The logic is wired to the Text once, at
 * construction, so its focus, change and dispose hooks fire for this widget.
 */
package t3.utils.docsview.editors.standalone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.json.JsonParseException;

/**
 * Standalone text editor whose value is parsed and formatted by a TextValueEditorLogic.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class StandaloneTextCellEditor extends StandaloneEditor {

	protected final TextValueEditorLogic editorLogic;
	protected final DBValueConverter dbValueConverter;
	protected final CellEditorProvider cellEditorProvider;

	protected Text text;

	public StandaloneTextCellEditor(Composite parent, TextValueEditorLogic editorLogic, DBValueConverter dbValueConverter, CellEditorProvider cellEditorProvider) {
		super(parent);
		this.editorLogic=editorLogic;
		this.dbValueConverter=dbValueConverter;
		this.cellEditorProvider=cellEditorProvider;

		// One column with no margins; the dialog subclass raises numColumns to two so its button
		// sits beside the text.
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		setLayout(gl);

		text = new Text(this, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Called only here, since each wireUp call adds another set of listeners and a second call
		// would run every hook twice.
		editorLogic.wireUp(text);
	}

	@Override
	public void setValue(Object value) {
		text.setText(editorLogic.setValue(value));
	}

	@Override
	public Object getValue() {
		try {
			return editorLogic.getValue(text.getText());
		} catch(JsonParseException e) {
			// Text the logic refuses, e.g. "1.5" for the int logic, becomes null instead of an
			// exception.
			return null;
		}
	}
}
