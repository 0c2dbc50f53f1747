package t3.utils.docsview.editors.standalone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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

		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		setLayout(gl);

		text = new Text(this, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		editorLogic.wireUp(text);
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				editorLogic.editOccured();
			}
		});
		text.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				editorLogic.activate();
			}
			@Override
			public void focusLost(FocusEvent e) {
				editorLogic.deactivate();
			}
		});
		text.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				editorLogic.deactivate();
			}
		});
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
			return null;
		}
	}
}
