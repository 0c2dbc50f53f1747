/*
 * Edits a BSON Binary value: a combo picks the binary subtype, and the panel below it hosts an
 * in-place editor chosen for that subtype. setContent must run before open(), because
 * createDialogArea reads the value to select the subtype and seed the editor. A list selection, or
 * typed text confirmed with Enter, swaps the editor through createInPlaceEditor, which refits the
 * shell with UpdateLayout. okPressed builds a new Binary from the active editor's subtype and
 * bytes, and getContent then returns it.
 */
package t3.utils.docsview.mongodb.editors;

import com.google.common.io.BaseEncoding;

import org.bson.types.Binary;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.docsview.mongodb.editors.inplace.ComplexInPlaceBinaryEditor;
import t3.utils.docsview.mongodb.editors.inplace.InPlaceBinaryEditor;
import t3.utils.docsview.mongodb.editors.inplace.InstructionInPlaceBinaryEditor;
import t3.utils.docsview.mongodb.editors.inplace.SimpleInPlaceBinaryEditor;
import t3.utils.document.BinaryTypeId;
import t3.utils.gui.AutoCompleteExtension;
import t3.utils.gui.ComboAdapter;

public class DialogEditorBinary extends DialogEditor<Binary> {

	/**
	 * For each item, data key "index:N" holds the subtype byte and "typeid:<unsigned id>" holds
	 * the item index.
	 */
	Combo comboType;	
	/**
	 * Holds the combo text from when focus arrived or from the last selection; it is put back on
	 * focus loss if typed input was not accepted.
	 */
	String comboTypeCachedInput;
	/**
	 * Cleared by each key press and set by a selection or by Enter.
	 */
	boolean comboTypeInputAccepted;
	Composite inPlaceEditorHolder;

	/**
	 * Set by the resize listener; it makes UpdateLayout keep a larger size the user chose.
	 */
	private boolean userControlsSize;

	InPlaceBinaryEditor activeInPlaceEditor;
	
	/**
	 * The value from setContent; each new in-place editor is seeded with its bytes.
	 */
	Binary originalBinaryValue;
	Binary newBinaryValue;

	/**
	 * Create the dialog.
	 * @param parentShell
	 * @param dbValueConverter 
	 */
	public DialogEditorBinary(Shell parentShell, DBValueConverter dbValueConverter) {
		super(parentShell, dbValueConverter);
	}

	/**
	 * Configure the shell.
	 * @param newShell
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Editor: Binary");
	}

	/**
	 * Allow the dialog to be resized.
	 */
	@Override
	protected boolean isResizable() {
		return true;
	}
	
	@Override
	public void create() {
		super.create();
		// Runs before the resize listener is added, so this first fit is not taken for a user
		// resize.
		UpdateLayout();
		getShell().addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				userControlsSize=true;
			}
		});
	}
	
	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		byte originalTypeId=0;
		if(null!=originalBinaryValue) {
			originalTypeId=originalBinaryValue.getType();
		}
		
		Composite container = (Composite) super.createDialogArea(parent);
		GridData gd_container = new GridData(GridData.FILL_BOTH);
		gd_container.widthHint = 500;
		container.setLayoutData(gd_container);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		container.setLayout(layout);
		container.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Return alone has doit cleared, so it does not take the default traversal, which
				// would press the default button; Ctrl+Return proceeds.
				if(SWT.TRAVERSE_RETURN==e.detail && (SWT.CTRL&e.stateMask)==0) {
					e.doit=false;
				}
			}
		});

		Label lblType = new Label(container, SWT.NONE);
		lblType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblType.setText("Type:");
		comboType = new Combo(container, SWT.SINGLE);
		comboType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		boolean typeSelected=false;
		for(byte t : BinaryTypeId.KNOWNTYPEIDS) {
			int currentIndex=comboType.getItemCount();
			comboType.add(BinaryTypeId.getLongDesc(t));
			comboType.setData("index:"+currentIndex, t);
			// Keyed by the unsigned subtype, e.g. "typeid:128" for 0x80, as the typed hex is looked up.
			comboType.setData("typeid:"+(t & 0xFF), currentIndex);
			// A listed original subtype is selected. Otherwise its hex form is shown, e.g. an
			// unlisted 0x83 appears as "0x83".
			if(t==originalTypeId) {
				comboType.select(currentIndex);
				typeSelected=true;
			}
		}
		if(!typeSelected) {
			comboType.setText(String.format("0x%02X", originalTypeId));
		}
		
		new AutoCompleteExtension(comboType, new ComboAdapter(), comboType.getItems());
		comboType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				byte type=(byte)comboType.getData("index:"+comboType.getSelectionIndex());
				// Masked like the initial subtype, so that 0x80 and above match the editor's id.
				createInPlaceEditor(type & 0xFF);
				comboTypeCachedInput=comboType.getText();
				comboTypeInputAccepted=true;
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				handleComboEnter();
				// Input is marked accepted before focus moves away, so focusLost keeps the text.
				comboTypeInputAccepted=true;
				comboType.traverse(SWT.TRAVERSE_TAB_NEXT);
			}
		});
		comboType.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				comboTypeInputAccepted=false;
				super.keyPressed(e);
			}
		});
		comboType.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				comboTypeCachedInput=comboType.getText();
			}
			@Override
			public void focusLost(FocusEvent e) {
				// Typed text that was never confirmed is replaced by the cached text.
				if(!comboTypeInputAccepted) {
					comboType.setText(comboTypeCachedInput);
				}
			}
		});

		Label lblData = new Label(container, SWT.NONE);
		lblData.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblData.setText("Data:");
		inPlaceEditorHolder = new Composite(container, SWT.NONE);
		GridData gd_inPlaceEditorHolder = new GridData(SWT.FILL, SWT.FILL, true, true);
		inPlaceEditorHolder.setLayoutData(gd_inPlaceEditorHolder);
		GridLayout gl_inPlaceEditorHolder = new GridLayout(1, false);
		gl_inPlaceEditorHolder.marginWidth = 0;
		gl_inPlaceEditorHolder.marginHeight = 0;
		inPlaceEditorHolder.setLayout(gl_inPlaceEditorHolder);
	
		createInPlaceEditor(originalTypeId & 0xff);
		return container;
	}
	
	/**
	 * Resolves the combo text to a subtype id, or to -1. A selected item gives its stored byte;
	 * otherwise only a lowercase "0x" followed by one or two hex digits is parsed, e.g. "0x5"
	 * gives 5, while "0x1ff" or "0xzz" give -1.
	 */
	protected void handleComboEnter() {
		String input=comboType.getText();
		int typeId=-1;
		if(comboType.getSelectionIndex()!=-1) {
			// Masked like the constructor path, so a known subtype at or above 0x80 gives 128 to
			// 255 and not a negative id.
			typeId=(byte)comboType.getData("index:"+comboType.getSelectionIndex()) & 0xFF;
		} else {
			if(input.startsWith("0x")) {
				input=input.substring(2);
				if(input.length()>0 && input.length()<3) {
					try {
						// One digit is padded, so "0xa" decodes as "0a".
						byte[] inputBytes=BaseEncoding.base16().decode((input.length()==1 ? "0"+input : input).toUpperCase());
						typeId=inputBytes[0] & 0xFF; 
					} catch(IllegalArgumentException e) {
						;//NOOP - invalid data is handled below
					}
				}
			}
		}
		// A parsed id that is listed also selects its item; -1 has no "typeid" key.
		Integer index=(Integer)comboType.getData("typeid:"+typeId);
		if(null!=index) {
			comboType.select(index);
		}
		createInPlaceEditor(typeId);
	}
	
	/**
	 * Keeps the active editor when the subtype is unchanged, so unsaved edits survive. A new
	 * editor starts from the original bytes, not from the previous editor's content.
	 */
	protected void createInPlaceEditor(int typeId) {
		if(null!=activeInPlaceEditor) {
			if(activeInPlaceEditor.getBinaryFieldType()==typeId) {
				return;//no need to recreate editor if type did not changed
			}
			activeInPlaceEditor.dispose();
			activeInPlaceEditor=null;
		}
		switch(typeId) {
		case -1:
			activeInPlaceEditor=new InstructionInPlaceBinaryEditor(inPlaceEditorHolder, -1);
			// Buttons are created after the dialog area, so the first call finds none; -1 keeps OK
			// disabled until a valid subtype is chosen.
			if(getButton(OK)!=null) {
				getButton(OK).setEnabled(false);
			}
			break;
		case 3:
		case 4:
		case 5:
			activeInPlaceEditor=new SimpleInPlaceBinaryEditor(inPlaceEditorHolder, typeId);
			if(null!=originalBinaryValue) {
				activeInPlaceEditor.setValue(originalBinaryValue.getData());
			}
			if(getButton(OK)!=null) {
				getButton(OK).setEnabled(true);
			}
			break;
		default:
			activeInPlaceEditor=new ComplexInPlaceBinaryEditor(inPlaceEditorHolder, typeId);
			if(null!=originalBinaryValue) {
				activeInPlaceEditor.setValue(originalBinaryValue.getData());
			}
			if(getButton(OK)!=null) {
				getButton(OK).setEnabled(true);
			}
			break;
		}
		GridData gd_editor=new GridData(SWT.FILL, SWT.FILL, true, true);
		activeInPlaceEditor.setLayoutData(gd_editor);
		UpdateLayout();
	}
	
	
	/**
	 * After a user resize, each dimension becomes the larger of the preferred and current sizes,
	 * e.g. 500x300 preferred with 700x250 current gives 700x300. The preferred size then becomes
	 * the minimum.
	 */
	protected void UpdateLayout() {
		// fit the shell to the current editor, keeping a larger size chosen by the user
		boolean userControlledSize=userControlsSize;
		// Clearing the old minimum lets setSize shrink the shell when the new editor needs less
		// room.
		getShell().setMinimumSize(0, 0);
		getShell().layout(true, true);
		Point requiredSize=getShell().computeSize(SWT.DEFAULT,SWT.DEFAULT,true);
		Point currentSize=getShell().getSize();
		if(!userControlledSize) {
			getShell().setSize(requiredSize);
		} else {
			Point newSize=new Point(Math.max(requiredSize.x,currentSize.x), Math.max(requiredSize.y, currentSize.y));
			getShell().setSize(newSize);
		}
		getShell().setMinimumSize(requiredSize);
		userControlsSize=userControlledSize;//otherwise the resize listener sets it to true and breaks correct resizing behavior
	}
	
	@Override
	public void setContent(Object content) {
		// A byte[] is wrapped with subtype 0; anything else, null included, leaves the previous
		// value.
		if(content instanceof Binary) {
			originalBinaryValue=(Binary)content;
		} else if(content instanceof byte[]) {
			originalBinaryValue=new Binary((byte)0x00, (byte[])content);
		}
	}

	@Override
	public Binary getContent() {
		if(null==newBinaryValue) return originalBinaryValue;
		return newBinaryValue;
	}

	@Override
	protected void okPressed() {
		if(null!=activeInPlaceEditor) {
			try {
				// The cast keeps ids 128 to 255 in their byte form, e.g. 128 becomes 0x80.
				newBinaryValue=new Binary((byte)(activeInPlaceEditor.getBinaryFieldType() & 0xFF), activeInPlaceEditor.getValue());
			} catch(IllegalArgumentException ex) {
				// Returning without calling super.okPressed leaves the dialog open so the data can
				// be corrected.
				MessageDialog.openError(getShell(), "Invalid data", "The data provided can't be converted into a binary format.");
				return;
			}
		}
		super.okPressed();
	}
}
