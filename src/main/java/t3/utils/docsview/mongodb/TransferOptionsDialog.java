/*
 * Asks the user either how documents are exported or how a transfer treats an _id that is already
 * in the target collection, depending on isFormatAsked. createDialogArea builds one radio group
 * for the chosen question, plus a CSV group of text boxes and checks when a format is asked.
 * okPressed maps the position of the selected radio button to the enum constant with the same
 * ordinal and builds a CsvOptions from the CSV widgets. Callers read the getters after the dialog
 * returns OK; after a cancel the results stay null.
 */
package t3.utils.docsview.mongodb;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.export.CsvOptions;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportFormat;

/**
 * Asks how documents are transferred: the text format and the CSV options of an export, or what a
 * transfer into a collection does with a document whose _id is already there.
 */
public class TransferOptionsDialog extends Dialog {
    /** In the order of {@link ExportFormat}. */
    private static final String[] FORMAT_LABELS = { "JSON (mongo shell)", "JSON (mongoexport)", "JSON (multi-line)", "CSV" };
    /** In the order of {@link DocumentInsertionMode}. */
    private static final String[] MODE_LABELS = { "Insert every document with a new _id", "Overwrite the existing document",
            "Skip the document", "Abort", "Drop the target collection first" };

    private final String title;
    private final boolean isFormatAsked;
    private final String fields;

    /**
     * Radio buttons of the group shown, in the order of FORMAT_LABELS or MODE_LABELS, so that
     * position i matches ordinal i of ExportFormat or DocumentInsertionMode.
     */
    private Button[] choices;
    private Text txtFields;
    private Text txtDelimiter;
    private Text txtQuote;
    private Button btnHeader;
    private Button btnLeaveNullEmpty;
    private Button btnEscapeControlChars;

    /**
     * Results, set only in okPressed; format and csvOptions stay null in the insertion-mode case,
     * and insertionMode stays null in the format case.
     */
    private ExportFormat format;
    private CsvOptions csvOptions;
    private DocumentInsertionMode insertionMode;

    /**
     * @param isFormatAsked true to ask for a format and CSV options, false for an insertion mode
     * @param fields the CSV columns offered, comma separated
     */
    public TransferOptionsDialog(Shell parentShell, String title, boolean isFormatAsked, String fields) {
        super(parentShell);
        this.title = title;
        this.isFormatAsked = isFormatAsked;
        this.fields = fields;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        if (isFormatAsked) {
            choices = createChoices(area, "Format", FORMAT_LABELS);
            Group csv = new Group(area, SWT.NONE);
            csv.setText("CSV");
            csv.setLayout(new GridLayout(2, false));
            csv.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            // The column list starts with the fields passed in, and the user may edit it.
            txtFields = createText(csv, "Fields (comma separated):", fields);
            txtDelimiter = createText(csv, "Separator:", ",");
            txtQuote = createText(csv, "Quote (empty for none):", "\"");
            btnHeader = createCheck(csv, "Column headers", true);
            btnLeaveNullEmpty = createCheck(csv, "Leave null values empty", false);
            btnEscapeControlChars = createCheck(csv, "Escape control characters", false);
        } else {
            choices = createChoices(area, "When the _id is in the target collection", MODE_LABELS);
        }
        return area;
    }

    private Button[] createChoices(Composite parent, String text, String[] labels) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(text);
        group.setLayout(new GridLayout(1, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        Button[] buttons = new Button[labels.length];
        for (int i = 0; i < labels.length; i++) {
            buttons[i] = new Button(group, SWT.RADIO);
            buttons[i].setText(labels[i]);
        }
        // Preselects the first option so that one radio button is always selected; okPressed
        // relies on this. The label array must therefore not be empty.
        buttons[0].setSelection(true);
        return buttons;
    }

    private Text createText(Composite parent, String label, String value) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER);
        text.setText(value);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return text;
    }

    private Button createCheck(Composite parent, String label, boolean isSelected) {
        Button check = new Button(parent, SWT.CHECK);
        check.setText(label);
        check.setSelection(isSelected);
        check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return check;
    }

    @Override
    protected void okPressed() {
        int choice = 0;
        // Stops at the first selected button but never tests the last one, so the last index is
        // the fallback. With four formats and "JSON (multi-line)" selected, choice ends at 2; if
        // none were selected it would end at 3.
        while (choice < choices.length - 1 && !choices[choice].getSelection()) {
            choice++;
        }
        if (isFormatAsked) {
            // Indexing values() works only while FORMAT_LABELS has the same order and count as
            // ExportFormat; the same holds for MODE_LABELS below.
            format = ExportFormat.values()[choice];
            csvOptions = new CsvOptions();
            List<String> selectedFields = new ArrayList<>();
            // Splits on commas, trims, and drops blank entries, so " a, ,b " gives [a, b] and an
            // empty box gives an empty list.
            for (String field : txtFields.getText().split(",")) {
                if (!field.trim().isEmpty()) {
                    selectedFields.add(field.trim());
                }
            }
            csvOptions.selectedFields = selectedFields;
            // Only the first character counts: ";;" gives ';', and an empty box falls back to ','.
            csvOptions.delimiter = txtDelimiter.getText().isEmpty() ? ',' : txtDelimiter.getText().charAt(0);
            // An empty box gives null, meaning no quote character, as the label says.
            csvOptions.encapsulator = txtQuote.getText().isEmpty() ? null : txtQuote.getText().charAt(0);
            csvOptions.isAddColHeaders = btnHeader.getSelection();
            csvOptions.isLeaveNullEmpty = btnLeaveNullEmpty.getSelection();
            csvOptions.isEscapeControlChars = btnEscapeControlChars.getSelection();
        } else {
            insertionMode = DocumentInsertionMode.values()[choice];
        }
        // Must come last: the base okPressed closes the dialog, and its widgets can no longer be
        // read after it is closed.
        super.okPressed();
    }

    public ExportFormat getFormat() {
        return format;
    }

    public CsvOptions getCsvOptions() {
        return csvOptions;
    }

    public DocumentInsertionMode getInsertionMode() {
        return insertionMode;
    }
}
