package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.json.JsonParseException;

/**
 * In-table text editor whose value is parsed and formatted by a TextValueEditorLogic. Text the
 * logic refuses makes the editor's value invalid, so the viewer does not apply it. Tab is left to
 * the Text, where the viewer listens for it to move to the next cell.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class TraversableTextCellEditor extends TextCellEditor {

	/**
	 * Assigned while the control is built, i.e. inside the super constructor, so it has no
	 * initializer.
	 */
	protected TextValueEditorLogic editorLogic;

	public TraversableTextCellEditor(Composite parent) {
		super(parent);
		// The validator is set after super returns, when editorLogic has been created.
		setValidator(new ICellEditorValidator() {
			@Override
			public String isValid(Object value) {
				// setValue first passes the value itself; doSetValue then checks the text it shows,
				// and that check decides.
				if(!(value instanceof String)) {
					return null;
				}
				try {
					// The text is parsed only to test it, and the result is thrown away.
					editorLogic.getValue((String)value);
					return null;
				} catch(JsonParseException e) {
					return e.getMessage();
				}
			}
		});
	}

	/**
	 * Called while the control is built, before the subclass' fields are assigned.
	 */
	protected abstract TextValueEditorLogic createEditorLogic();

	@Override
	protected Control createControl(Composite parent) {
		Control control=super.createControl(parent);
		// The logic is created after super.createControl so that text exists for wireUp.
		editorLogic=createEditorLogic();
		// From here on the logic's hooks follow the focus and the edits of the Text.
		editorLogic.wireUp(text);
		return control;
	}

	@Override
	protected void doSetValue(Object value) {
		// The logic turns the value into text first. Validity is then judged on the text shown, so
		// text the logic cannot read back marks the value invalid.
		super.doSetValue(editorLogic.setValue(value));
		setValueValid(isCorrect(text.getText()));
	}

	/**
	 * Returns null for text the logic refuses; the value is then marked invalid as well.
	 */
	@Override
	protected Object doGetValue() {
		try {
			return editorLogic.getValue(text.getText());
		} catch(JsonParseException e) {
			return null;
		}
	}
}
