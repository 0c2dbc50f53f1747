package t3.utils.docsview.editors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;

/**
 * Dialog for editing a string over several lines; Enter starts a new line.
 */
public class DialogEditorMultiline extends DialogEditor<String> {

	private Text text;

	/**
	 * The string handed in, replaced by the edited text when OK is pressed.
	 */
	private String content="";

	public DialogEditorMultiline(Shell parentShell, DBValueConverter dbValueConverter) {
		super(parentShell, dbValueConverter);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Editor: String");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		container.setLayout(layout);

		text = new Text(container, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData gd_text = new GridData(GridData.FILL_BOTH);
		gd_text.widthHint = 450;
		// The text area starts ten lines tall and 450 pixels wide.
		gd_text.heightHint = text.getLineHeight() * 10;
		text.setLayoutData(gd_text);
		text.setText(content);
		return container;
	}

	@Override
	public void setContent(Object content) {
		// Anything but a string, e.g. null for text the cell editor could not read, starts empty.
		this.content = content instanceof String ? (String) content : "";
		// The Text exists only once the dialog area is built. Before open this just stores the
		// string, and createDialogArea shows it.
		if (null != text) {
			text.setText(this.content);
		}
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	protected void okPressed() {
		// The text is read here because the widget is disposed once the dialog closes. Cancel
		// keeps the string that was handed in.
		content = text.getText();
		super.okPressed();
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// The first computed size becomes the minimum, so resizing cannot make the dialog smaller
		// than that.
		getShell().setMinimumSize(getShell().getSize());
	}
}
