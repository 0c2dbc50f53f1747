package t3.utils.docsview.editors;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;

/**
 * Dialog for editing a regular expression: the pattern text and the flags i, m, s and x. The
 * pattern is compiled when OK is pressed; one that does not compile keeps the dialog open.
 */
public class DialogEditorPattern extends DialogEditor<Pattern> {

	/**
	 * The flag letters offered, in the order of FLAGS and of the check boxes.
	 */
	static final String FLAG_LETTERS = "imsx";
	/**
	 * FLAG_LETTERS, FLAGS and FLAG_LABELS must keep the same length and order. Index i ties a
	 * letter, a flag and a check box together.
	 */
	static final int[] FLAGS = { Pattern.CASE_INSENSITIVE, Pattern.MULTILINE, Pattern.DOTALL, Pattern.COMMENTS };
	private static final String[] FLAG_LABELS = { "Case insensitive (i)", "Multi-line anchors (m)",
			"Dot matches line breaks (s)", "Ignore white space and comments (x)" };

	private Text textPattern;
	private Button[] checkFlags;

	/**
	 * The pattern handed in, replaced by the compiled one when OK is pressed.
	 */
	private Pattern pattern;

	public DialogEditorPattern(Shell parentShell, DBValueConverter dbValueConverter) {
		super(parentShell, dbValueConverter);
	}

	/**
	 * Returns the pattern as /source/flags, e.g. /^a.b/is.
	 */
	static String toText(Pattern pattern) {
		StringBuilder flags = new StringBuilder();
		for (int i = 0; i < FLAGS.length; i++) {
			// Flags other than these four are left out of the text.
			if ((pattern.flags() & FLAGS[i]) != 0) {
				flags.append(FLAG_LETTERS.charAt(i));
			}
		}
		// The source is not escaped, so a '/' inside it appears as is.
		return "/" + pattern.pattern() + "/" + flags;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Editor: Regular Expression");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// The dialog starts 450 pixels wide.
		GridData gd_container = new GridData(GridData.FILL_BOTH);
		gd_container.widthHint = 450;
		container.setLayoutData(gd_container);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.verticalSpacing = 10;
		container.setLayout(layout);

		Label lblPattern = new Label(container, SWT.NONE);
		lblPattern.setText("Pattern:");
		textPattern = new Text(container, SWT.BORDER);
		textPattern.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label lblFlags = new Label(container, SWT.NONE);
		lblFlags.setText("Options:");
		checkFlags = new Button[FLAGS.length];
		for (int i = 0; i < FLAGS.length; i++) {
			checkFlags[i] = new Button(container, SWT.CHECK);
			checkFlags[i].setText(FLAG_LABELS[i]);
		}

		// A null pattern opens with an empty text and all boxes unchecked.
		if (null != pattern) {
			textPattern.setText(pattern.pattern());
			for (int i = 0; i < FLAGS.length; i++) {
				// Flags other than the four offered have no box. okPressed builds the flags from
				// the boxes only, so those flags are dropped.
				checkFlags[i].setSelection((pattern.flags() & FLAGS[i]) != 0);
			}
		}
		return container;
	}

	/**
	 * Must be called before the dialog is opened.
	 */
	@Override
	public void setContent(Object content) {
		// Anything but a Pattern or null throws ClassCastException here.
		pattern = (Pattern) content;
	}

	@Override
	public Pattern getContent() {
		return pattern;
	}

	@Override
	protected void okPressed() {
		int flags = 0;
		for (int i = 0; i < FLAGS.length; i++) {
			if (checkFlags[i].getSelection()) {
				flags |= FLAGS[i];
			}
		}
		try {
			// An empty text compiles to the empty pattern, which matches everything.
			pattern = Pattern.compile(textPattern.getText(), flags);
		} catch (PatternSyntaxException e) {
			MessageDialog.openError(getShell(), "Invalid regular expression", e.getDescription());
			// Returning without super.okPressed keeps the dialog open with the text as typed. The
			// pattern keeps its previous value.
			return;
		}
		super.okPressed();
	}
}
