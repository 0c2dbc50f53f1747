/*
 * Edits a binary value that is shown as Hex or Base64 text, and can import it from a file, export
 * it to a file or paste it from the clipboard. The bytes are kept in data. setValue stores them
 * and shows a read-only preview of at most 128 bytes, while "Edit in place" puts the full encoded
 * text in the box and makes it editable. getValue decodes that text back into data only while
 * editing, and setValue is what turns editing off again. Choosing the other encoding reads the
 * value with the old encoding and shows it again with the new one.
 */
package t3.utils.docsview.mongodb.editors.inplace;

import com.google.common.io.BaseEncoding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

public class ComplexInPlaceBinaryEditor extends InPlaceBinaryEditor {
	
	private Text text;
	private Button btnImportFile; 
	private Button btnExportFile; 
	private Button btnEditHere; 
	private Label lblSize;
	private Button btnBase16, btnBase64;
	
	/**
	 * Must match the checked radio button, because every encode and decode in this class goes
	 * through it; the constructor sets it after Hex is checked.
	 */
	private BaseEncoding encoding = null;
	/**
	 * Bytes currently held by the editor; while the text is editable it lags behind the text until
	 * getValue decodes it.
	 */
	private byte[] data;
	
	public ComplexInPlaceBinaryEditor(Composite parent, int type) {
		super(parent, type);
		
		// Create layout for this control
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 10;
		gl.horizontalSpacing = 10;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		setLayout(gl);
		
		// Create a text area
		text = new Text(this, SWT.WRAP | SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		// The text spans five grid rows in the left column, so the five action buttons stack
		// beside it in the right column.
		text.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 5));
		text.setEditable(false);
		
		// Create the action buttons
		btnImportFile = new Button(this, SWT.NONE);
		btnImportFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnImportFile.setText("Import file...");
		btnImportFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try{
					FileDialog fileDialog = new FileDialog(getShell());
				    fileDialog.setText("Select file to import");
				    fileDialog.setFilterExtensions(new String[] {"*.*"});
				    String fileName = fileDialog.open();
				    if (null != fileName){
				    	importFile(fileName);
				    }
				} catch(Throwable t){
        			MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
        			Logger.error(t, "Could not execute the operation. Please try again.");        	 
        		}
			}
		});
		
		btnExportFile = new Button(this, SWT.NONE);
		btnExportFile.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnExportFile.setText("Export file...");
		btnExportFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try{
					FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
				    fileDialog.setText("Select target");
				    fileDialog.setFilterExtensions(new String[] {"*.*"});
				    // With overwrite on, the dialog asks the user to confirm before returning a
				    // path to an existing file.
				    fileDialog.setOverwrite(true);
				    String fileName = fileDialog.open();
				    if (null != fileName){
				    	exportFile(fileName);
				    }
				} catch(Throwable t){
        			MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
        			Logger.error(t, "Could not execute the operation. Please try again.");        	 
        		}
			}
		});
		
		Button btnPaste = new Button(this, SWT.NONE);
		btnPaste.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnPaste.setText("Paste file");
		btnPaste.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// On the desktop, FileTransfer yields an array of file paths; the clipboard handle
				// is released as soon as it has been read.
				Clipboard cb = new Clipboard(getDisplay());
				String[] data = (String[])cb.getContents(FileTransfer.getInstance());
				cb.dispose();
				
				if (data != null && data.length > 0){
					// Only one file can be imported, so two or more paths are refused instead of
					// taking the first.
					if (data.length > 1){
						MessageDialog.openError(getShell(), "Too many input files in the clipboard", "You can paste only one file at once");
						return;
					}
					
					importFile(data[0]);
				} else {
					MessageDialog.openError(getShell(), "Clipboard is empty", "Clipboard contains no files.");
				}
			}
		});
		
		btnEditHere = new Button(this, SWT.NONE);
		btnEditHere.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnEditHere.setText("Edit in place");
		btnEditHere.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A second click while already editing would reload the text and discard the
				// user's changes, so it does nothing.
				if (text.getEditable()) return;
				// Repeats the size limit that setValue applies when it enables this button: 1000
				// bytes or fewer can be edited.
				if ( data != null && data.length > 1000){
					MessageDialog.openInformation(getShell(), "Binary data too large", "In-Place editing of larger objects is not available at the moment.");
					return;
				}
				if ( data == null ) {
					text.setText("");
				} else {
					text.setText(encoding.encode(data));
				}
				text.setEditable(true);
				text.setFocus();
				lblSize.setVisible(false);
				// The radios stay disabled while editing, so the text is always decoded with the
				// encoding it was written in; setValue enables them again.
				btnBase16.setEnabled(false);
				btnBase64.setEnabled(false);
			}
		});
		
		Button btnReset = new Button(this, SWT.NONE);
		btnReset.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnReset.setText("Reset");
		btnReset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// An empty array leaves edit mode and shows an empty preview with a size of 0
				// bytes.
				setValue( new byte[0] );
			}
		});
		
		// Encoding selection bar
		Composite compositeChecks = new Composite(this, SWT.NONE);
		// Reuses the two-column layout, so the Hex and Base64 radios sit side by side in a row
		// across the full width.
		compositeChecks.setLayout(gl);
		compositeChecks.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		
		btnBase16 = new Button(compositeChecks, SWT.RADIO);
		btnBase16.setText("Hex");
		// SWT notifies both radios when the selection moves, so this listener runs whether Hex is
		// gained or lost, and switching to Base64 needs no listener of its own.
		btnBase16.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				byte[] currentValue = new byte[0];
				try {
					// This is read while the old encoding is still set, so text being edited is
					// decoded the way it was typed.
					currentValue = ComplexInPlaceBinaryEditor.this.getValue();
				} catch (IllegalArgumentException ex) {
					MessageDialog.openError(getShell(), "Invalid data", "The data provided can't be converted into a binary format.");
					return;
				}
				encoding = ComplexInPlaceBinaryEditor.this.createEncoding();
				setValue(currentValue);
			}
		});
		
		btnBase64 = new Button(compositeChecks, SWT.RADIO);
		btnBase64.setText("Base64");
		
		// Set selected value
		btnBase16.setSelection(true);
		// Must run after the Hex radio is selected, or createEncoding would return Base64.
		encoding = createEncoding();
		
		// Create the label for binary size
		lblSize = new Label(this, SWT.NONE);
		lblSize.setLayoutData(new GridData(GridData.FILL, SWT.BOTTOM, true, false, 2, 1));
		lblSize.setForeground(getDisplay().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND));
	}
	
	private void importFile(String fileName){
		// Get the file size
		File sourceFile = new File(fileName);
		long size;
		try {
			size = java.nio.file.Files.size(sourceFile.toPath());
			// Files over 100000 bytes need confirmation; for example, a 250000-byte file asks
			// first, while a 50000-byte file loads at once.
			if (size > 100000 && !MessageDialog.openConfirm(getShell(), "Import File", String.format("The selected file has size of %d bytes.%n%nAre you sure you want to load this file?", size)) ){
				return;
			}
			setValue( com.google.common.io.Files.toByteArray(sourceFile) );
		} catch (IOException e1) {
			MessageDialog.openError(getShell(), "Import File", "Error accessing the file:\n" + e1.getMessage());
		}	
	}
	
	private void exportFile(String targetFile){
		// Write to file
		try (FileOutputStream fos = new FileOutputStream(targetFile)) {
			   fos.write(data);
			   fos.close();
		} catch (Exception ex){
			MessageDialog.openError(getShell(), "Export File", "Error writing to file:\n" + ex.getMessage());
			return;
		}
		// For example 12 bytes read "12 bytes exported to ...".
		MessageDialog.openInformation(getShell(), "Export File", "" + data.length + " bytes exported to " + targetFile);
	}

	@Override
	public byte[] getValue() throws IllegalArgumentException {
		// The preview text is cut off after 128 bytes, so it is decoded only while it is editable
		// and holds the full value.
		if (text.getEditable()) {
			String content = text.getText();
			// Text typed in lower case is accepted for Hex because it is upper-cased before
			// decoding; Guava's base16 decodes only upper case.
			if (encoding.equals(BaseEncoding.base16())) {
				content = content.toUpperCase();
			}
			// Guava throws IllegalArgumentException on text it cannot decode; callers such as the
			// Hex listener catch it.
			data = encoding.decode(content);
		}
		return data;
	}

	@Override
	public void setValue(byte[] value) {
		data = value;
		text.setEditable(false);
		btnBase16.setEnabled(true);
		btnBase64.setEnabled(true);
		// Only the first 128 bytes are encoded. For 300 bytes the box shows 128 encoded bytes
		// followed by " (...)", and the label reports 300.
		byte[] preview = Arrays.copyOfRange(value, 0, Math.min(128, value.length));
		String previewText = encoding.encode(preview);
		if (preview.length < value.length) {
			previewText += " (...)";
		}
		text.setText(previewText);
		lblSize.setText(String.format("Binary data size: %d bytes", value.length));
		lblSize.setVisible(true);
		// Matches the guard in the Edit in place handler, so the button is disabled for values
		// over 1000 bytes.
		btnEditHere.setEnabled(value.length <= 1000);
	}
	
	protected BaseEncoding createEncoding() {
		// Hex is deselected only for Base64, and Hex's deselect event may come before Base64 is
		// marked selected.
		if (btnBase16.getSelection()) {
			return BaseEncoding.base16();
		} else {
			return BaseEncoding.base64();
		}
	}

}
