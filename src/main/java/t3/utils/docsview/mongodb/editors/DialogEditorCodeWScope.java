/*
 * Edits a BSON CodeWScope value in a resizable dialog with two tabbed JSON editors, one for the
 * code text and one for the scope document. The value given to setContent is cached and copied
 * into the editors' documents by assignContent. assignContent runs both from setContent and at the
 * end of createDialogArea, so the content may be set before or after the dialog area exists. On OK
 * the scope text is parsed into a BSON object, and getContent then combines the code text with
 * that parsed scope.
 */
package t3.utils.docsview.mongodb.editors;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.types.CodeWScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import t3.utils.DBValueConverter;
import t3.utils.DBValueSerializer;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.editors.json.JsonEditor;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

public class DialogEditorCodeWScope extends DialogEditor<CodeWScope> {

	/**
	 * Acts as a temporary cache.
	 * Stores the CodeWScope value to edit
	 */
	private Object contentCache;
	
	private JsonEditor editorCode;
	private JsonEditor editorScope;
	
	private IDocument documentCode;
	private IDocument documentScope;
	
	/**
	 * The provided or parsed value of the Scope
	 */
	private BSONObject scopeAsBSON = null;

	/**
	 * Kept as fields so okPressed can switch back to the Scope tab when the scope text fails to
	 * parse.
	 */
	TabFolder tabFolder;
	TabItem tabItemScope;

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public DialogEditorCodeWScope(final Shell parentShell, final DBValueConverter dbValueConverter) {
		super(parentShell, dbValueConverter);
	}

	/**
	 * Configure the shell
	 */
	@Override
	protected void configureShell(final Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Editor: Code with Scope");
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

		tabFolder = new TabFolder(container, SWT.NONE);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

		final TabItem tabItemCode = new TabItem(tabFolder, SWT.NONE);
		tabItemCode.setText("Code");

		final Composite compositeCode = new Composite(tabFolder, SWT.NONE);
		tabItemCode.setControl(compositeCode);
		compositeCode.setLayout(new GridLayout(1, false));

		editorCode = new JsonEditor(compositeCode, SWT.NONE, 13);

		final GridData editorGridData = new GridData(GridData.FILL_BOTH);
		// The editor is sized to ten editor lines tall, so a 15-pixel line height gives a
		// 150-pixel height hint, and the width hint is fixed at 450 pixels.
		editorGridData.heightHint = editorCode.getLineHeight() * 10;
		editorGridData.widthHint = 450;
		editorCode.setLayoutData(editorGridData);
		documentCode = editorCode.getDocument();
		
		tabItemScope = new TabItem(tabFolder, SWT.NONE);
		tabItemScope.setText("Scope");

		final Composite compositeScope = new Composite(tabFolder, SWT.NONE);
		tabItemScope.setControl(compositeScope);
		compositeScope.setLayout(new GridLayout(1, false));
		
		editorScope = new JsonEditor(compositeScope, SWT.NONE, 13);
		// A copy, since a GridData keeps the cached sizes of the one control it lays out.
		editorScope.setLayoutData(GridDataFactory.copyData(editorGridData));
		documentScope = editorScope.getDocument();

		// Fills the editors now if setContent was called before the dialog area was built;
		// otherwise the later setContent call fills them.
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
		// A null value is ignored, so any previously cached content stays in place.
		if (null == content) {
			return;
		}
		contentCache = content;
		assignContent();
	}
	
	private void assignContent() {
		// Before createDialogArea has run the documents don't exist yet, so the cached value waits
		// until they do.
		if (null == documentCode || null == documentScope) {
			return;
		}
		if (null == contentCache) {
			return;
		}
		// The cached object must be a CodeWScope, or this cast throws ClassCastException.
		CodeWScope cws = (CodeWScope) contentCache; 
		documentCode.set(cws.getCode());
		
		BSONObject scope = cws.getScope();
		// A missing scope is shown as an empty JSON document, so the serializer is always handed
		// an object.
		if (null == scope) {
			scope = new BasicBSONObject();
		}
		DBValueSerializer.Result jsonResult = dbValueConverter.getJsonSerializer().serialize(scope);
		documentScope.set(jsonResult.text);
		return;
	}
	
	@Override
	public CodeWScope getContent() {
		// scopeAsBSON is set only by a successful okPressed, so before OK it is still null and the
		// returned value carries a null scope.
		return new CodeWScope(documentCode.get(), scopeAsBSON);
	}
	
	/**
	 * Some validation of the user provided "Scope" data is needed here.
	 */
	@Override
	protected void okPressed() {
		try {
			String scopeAsString = documentScope.get();
			// Empty scope text is accepted and stands for an empty scope document rather than a
			// parse error.
			if (scopeAsString.length() > 0) {
				JsonParserMongoDB parser = new JsonParserMongoDB();
				scopeAsBSON = parser.parse(documentScope.get());
			} else {
				scopeAsBSON = new BasicBSONObject();
			}
		} catch (JsonParseException e) {
			// On invalid JSON the dialog stays open and shows the error, then switches to the
			// Scope tab so the text can be corrected, and super.okPressed is skipped.
			MessageDialog.openError(getShell(), "Error", 
					String.format("The provided Scope seems not to be a valid JSON document.%n%n"
					+ "Please update the content of the Scope"));
			tabFolder.setSelection(tabItemScope);
			return;
		}
		super.okPressed();
	}
	
	@Override
	protected void initializeBounds() {
		// This runs after the base class has sized the shell, so the initial size becomes the
		// minimum and the dialog can grow but not shrink below it.
		super.initializeBounds();
		
		// Set minimum size of the dialog
		getShell().setMinimumSize(getShell().getSize());
	}
}
