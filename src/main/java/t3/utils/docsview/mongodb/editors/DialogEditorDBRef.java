/*
 * Edits a MongoDB DBRef in a resizable dialog with a collection name field, an id type selector
 * with a matching value editor, and an optional database name field. setContent only stores the
 * reference, and createDialogArea reads it to prefill the fields, so it must be called before the
 * dialog area is created. Changing the id type rebuilds the value editor through the
 * CellEditorProvider, prefilling it from the original id when the types match. On OK a new DBRef
 * is built from the fields and replaces the stored one, which getContent returns.
 */
package t3.utils.docsview.mongodb.editors;

import com.mongodb.DBRef;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.document.FieldType;
import t3.utils.mongodb.MongoConverter;

public class DialogEditorDBRef extends DialogEditor<DBRef> {

	/**
	 * Filled from the converter at construction, and its order defines the combo items, so combo
	 * index i refers to editableTypes[i].
	 */
	FieldType[] editableTypes = null;

	Text textRefValue;
	Combo comboIdType;
	Composite compositeIdValue;
	StandaloneEditor editorIdValue;
	Text textDbValue;

	/**
	 * Holds the value given to setContent until OK replaces it with a newly built reference;
	 * getContent returns whatever is here, so after Cancel it is still the original.
	 */
	DBRef dbRef;

	protected final CellEditorProvider cellEditorProvider;
	private final MongoConverter mongoConverter = new MongoConverter();

	public DialogEditorDBRef(final Shell parentShell, final DBValueConverter dbValueConverter,
			final CellEditorProvider cellEditorProvider) {
		super(parentShell, dbValueConverter);
		this.cellEditorProvider = cellEditorProvider;
		editableTypes = this.dbValueConverter.getEditableTypes();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Editor: Database Reference (DBRef)");
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		String ref = "";
		String db = "";
		// Default type used when there is no reference, or when the converter reports the existing
		// id's type as NULL.
		FieldType idType = FieldType.OBJECT_ID;

		if (null != dbRef) {
			ref = dbRef.getRef();
			if (dbRef.hasCustomDatabase()) {
				db = dbRef.getCustomDatabaseName();
			}
			FieldType type = mongoConverter.getDatabaseObjectType(dbRef.getId());
			// A NULL type keeps OBJECT_ID as the preselection instead of selecting a NULL entry.
			if (FieldType.NULL != type) {
				idType = type;
			}
		}

		final Composite container = (Composite) super.createDialogArea(parent);
		GridData gd_container = new GridData(GridData.FILL_BOTH);
		gd_container.widthHint = 500;
		container.setLayoutData(gd_container);

		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		container.setLayout(layout);

		// prevent dialog from closing by pressing the ENTER key (unless CTRL is held)
		container.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Return without CTRL is consumed here, so it does not reach the default OK
				// button, while Ctrl+Enter still does.
				if (e.detail == SWT.TRAVERSE_RETURN && (e.stateMask & SWT.CTRL) == 0) {
					e.doit = false;
				}
			}
		});

		// ---- Required

		Label lblRequired = new Label(container, SWT.NONE);

		// Create the bold font from the default one
		Font fontHeader;
		final FontData[] fontData = lblRequired.getFont().getFontData();
		// getFontData can return an empty array, in which case the label's current font is used
		// unbolded and no dispose listener is added, since no font is created here.
		if (fontData.length > 0) {
			String fontName = fontData[0].getName();
			int fontHeight = fontData[0].getHeight();
			// Bold variant with the same name and height as the first font description; it is used
			// for both section headers.
			fontHeader = new Font(getShell().getDisplay(), fontName, fontHeight, SWT.BOLD);

			// Make sure the font is disposed, otherwise it will raise an OS error.
			getShell().addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					if (fontHeader != null && !fontHeader.isDisposed()) {
						fontHeader.dispose();
					}
				}
			});
		} else {
			fontHeader = lblRequired.getFont();
		}

		lblRequired.setFont(fontHeader);
		lblRequired.setText("Required fields");

		GridData gd_lblRequired = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		lblRequired.setLayoutData(gd_lblRequired);

		Label lblRef = new Label(container, SWT.NONE);
		lblRef.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblRef.setText("Name of the collection ($ref):");

		textRefValue = new Text(container, SWT.BORDER);
		GridData gd_textRef = new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1);
		textRefValue.setLayoutData(gd_textRef);
		textRefValue.setText(ref);

		Label lblId = new Label(container, SWT.NONE);
		lblId.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblId.setText("The Id field in the referenced document ($id):");

		Label lblIdType = new Label(container, SWT.NONE);
		GridData gd_lblIdType = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		lblIdType.setLayoutData(gd_lblIdType);
		lblIdType.setText("Type:");

		comboIdType = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboIdType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// If idType is not among the editable types, no item is selected and the selection index
		// stays -1, so createIdValueEditor creates no editor.
		for (FieldType type : editableTypes) {
			comboIdType.add(type.toString());
			if (type.equals(idType)) {
				comboIdType.select(comboIdType.getItemCount() - 1);
			}
		}
		// Each type change disposes the current value editor and builds a new one for the chosen
		// type.
		comboIdType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				createIdValueEditor();
			}
		});

		Label lblValue = new Label(container, SWT.NONE);
		final GridData gd_lblValue = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		lblValue.setLayoutData(gd_lblValue);
		lblValue.setText("Value:");

		compositeIdValue = new Composite(container, SWT.NONE);
		GridData gd_compIdValue =  new GridData(SWT.FILL, SWT.FILL, true, true);
		// A fixed 40-pixel height is reserved for whichever value editor is placed inside.
		gd_compIdValue.heightHint = 40;
		compositeIdValue.setLayoutData(gd_compIdValue);
		GridLayout gl_compositeIdValue = new GridLayout(1, false);
		gl_compositeIdValue.marginWidth = 0;
		gl_compositeIdValue.marginHeight = 0;
		compositeIdValue.setLayout(gl_compositeIdValue);
		// Called once here for the preselected type; later calls come from the combo listener.
		createIdValueEditor();

		Label lblSeparator = new Label(container, SWT.HORIZONTAL | SWT.SEPARATOR);
		lblSeparator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		Label lblOptional = new Label(container, SWT.NONE);
		lblOptional.setFont(fontHeader);
		lblOptional.setText("Optional field");
		lblOptional.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		Label lblDb = new Label(container, SWT.NONE);
		lblDb.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblDb.setText("Name of the database ($db):");

		textDbValue = new Text(container, SWT.BORDER);
		GridData gd_textDb = new GridData(SWT.FILL, SWT.CENTER, true, true);
		gd_textDb.horizontalSpan = 2;
		textDbValue.setLayoutData(gd_textDb);
		textDbValue.setText(db);

		return container;
	}

	/**
	 * Create and configure the editor used to edit the Id field value.
	 */
	private void createIdValueEditor() {
		// The old editor is disposed first so the composite holds at most one value editor.
		if (null != editorIdValue) {
			editorIdValue.dispose();
			editorIdValue = null;
		}
		final int selectedIndex = comboIdType.getSelectionIndex();
		if (selectedIndex < 0) {
			return;
		}
		// This relies on the combo items being in editableTypes order, so picking the fourth item,
		// index 3, edits editableTypes[3].
		final FieldType selectedType = editableTypes[selectedIndex];
		// The provider may return null for a type, which leaves no editor, and okPressed then
		// reports the $id as unset.
		editorIdValue = cellEditorProvider.createStandaloneEditor(selectedType, compositeIdValue);
		if (null != editorIdValue) {
			GridData gd_editor =  new GridData(SWT.FILL, SWT.CENTER, true, true);
			gd_editor.heightHint = 40;
			editorIdValue.setLayoutData(gd_editor);
			// Switching back to the original id's type restores the original id, while any other
			// type starts from the converter's default value for that type.
			if (dbRef != null && selectedType.equals(mongoConverter.getDatabaseObjectType(dbRef.getId()))) {
				editorIdValue.setValue(dbRef.getId());
			} else {
				editorIdValue.setValue(dbValueConverter.defaultFieldValue(selectedType));
			}
		}
		// Lays out the whole shell and its descendants so the new editor is sized and shown.
		getShell().layout(true, true);
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	public void setContent(Object content) {
		// Only stores the reference, which createDialogArea reads, so setting it after the dialog
		// area exists doesn't refresh the fields; a non-DBRef argument throws ClassCastException.
		dbRef = (DBRef) content;
	}
	
	@Override
	protected void okPressed() {
		String ref = textRefValue.getText();
		String db = textDbValue.getText();

		// If no editor exists (no type selected or none provided) or its value is null, the dialog
		// stays open with an error.
		if (null == editorIdValue || null == editorIdValue.getValue()) {
			MessageDialog.openError(getShell(), "Error", "The $id field was not set.");
			return;
		}

		Object idObj = editorIdValue.getValue();
		// The collection name is taken as typed, since only the $id is checked, and a new
		// reference replaces the stored one.
		dbRef = new DBRef(null, ref, idObj);
		// An empty database field means no custom database is set on the new reference.
		if (null != db && db.length() > 0) {
			dbRef.setCustomDatabase(db);
		}
		super.okPressed();
	}

	@Override
	public DBRef getContent() {
		return dbRef;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void initializeBounds() {
		// The size computed for the initial contents becomes the minimum, so the dialog can grow
		// but not shrink below it.
		super.initializeBounds();

		// Set minimum size of the dialog
		getShell().setMinimumSize(getShell().getSize());
	}
	
}
