package t3.utils.docsview.mongodb.editors;

import org.bson.types.Code;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.editors.json.JsonEditor;

/**
 * Dialog for editing a Code value. It does not use the DBValueConverter, which may be null.
 */
public class DialogEditorCode extends DialogEditor<Code> {

	/**
	 * Acts as a temporary cache.
	 * Stores the Code value to edit
	 */
	private Object contentCache;

	private JsonEditor editorCode;

	/**
	 * Null until createDialogArea runs. assignContent and getContent depend on it.
	 */
	private IDocument documentCode;

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public DialogEditorCode(final Shell parentShell, final DBValueConverter dbValueConverter) {
		super(parentShell, dbValueConverter);
	}

	/**
	 * Configure the shell
	 */
	@Override
	protected void configureShell(final Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Editor: Code");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		container.setLayout(layout);

		// 13 is the font height in points.
		editorCode = new JsonEditor(container, SWT.NONE, 13);

		final GridData editorGridData = new GridData(GridData.FILL_BOTH);
		// Tall enough for ten lines of code at the editor's line height.
		editorGridData.heightHint = editorCode.getLineHeight() * 10;
		editorGridData.widthHint = 450;
		editorCode.setLayoutData(editorGridData);
		documentCode = editorCode.getDocument();

		// setContent() may run before or after the widgets exist, so both paths call
		// assignContent().
		assignContent();

		return container;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	public void setContent(Object content) {
		// A null value is ignored, so the editor keeps whatever it showed before.
		if (null == content) {
			return;
		}
		contentCache = content;
		assignContent();
	}

	private void assignContent() {
		// Does nothing until both the widgets and the content exist. Whichever of the two arrives
		// second fills the editor.
		if (null == documentCode || null == contentCache) {
			return;
		}
		// Only the code text is shown. A scope, if any, is not part of this editor.
		documentCode.set(((Code) contentCache).getCode());
	}

	@Override
	public Code getContent() {
		// Builds a new Code from the edited text each time. Only call this after the dialog area
		// exists.
		return new Code(documentCode.get());
	}

	@Override
	protected void initializeBounds() {
		// The shell size after initial layout becomes the minimum, so resizing can only enlarge
		// the dialog.
		super.initializeBounds();

		// Set minimum size of the dialog
		getShell().setMinimumSize(getShell().getSize());
	}
}
