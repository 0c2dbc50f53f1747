/*
 * Edits a binary value as one line of text through a formatter chosen by the subtype number. Each
 * change to the text updates a hint label from the formatter and resets the example link. Clicking
 * the link copies the example into the text, which fires that update again. getValue parses the
 * current text through the formatter rather than returning the stored bytes, and setValue writes
 * the bytes into the text.
 */
package t3.utils.docsview.mongodb.editors.inplace;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

import t3.utils.mongodb.BinaryFormatter;
import t3.utils.mongodb.LUUIDFormatter;
import t3.utils.mongodb.MD5Formatter;
import t3.utils.mongodb.UUIDFormatter;

public class SimpleInPlaceBinaryEditor extends InPlaceBinaryEditor {
	
	private Text txtContent;
	Label lblInfo;
	Link linkGuide;
	byte[] data;
	BinaryFormatter dataFormatter;

	public SimpleInPlaceBinaryEditor(Composite parent, int type) {
		super(parent, type);
		
		// BSON binary subtypes: 3 = legacy UUID, 4 = UUID, 5 = MD5
		switch (type){
			case 3:{
				dataFormatter = new LUUIDFormatter();
				break;
			} case 4: {
				dataFormatter = new UUIDFormatter();
				break;
			} case 5: {
				dataFormatter = new MD5Formatter();
				break;
			} default: {
				break;
			}
		}
		
		// Create layout for this control
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 10;
		gl.horizontalSpacing = 10;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		setLayout(gl);
		
		// Text field for the value
		txtContent = new Text(this, SWT.BORDER);
		txtContent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1));
		txtContent.addModifyListener(new ModifyListener(){

			@Override
			public void modifyText(ModifyEvent e) {
				UpdateHint();
				UpdateExampleMessage();
			}});
		
		// Hint Label
		lblInfo = new Label(this, SWT.NONE);
		lblInfo.setLayoutData( new GridData(SWT.FILL,SWT.TOP,true,true) );
		
		// Use guide link
		linkGuide = new Link(this, SWT.NONE);
		linkGuide.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1));
		linkGuide.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected( SelectionEvent e ) {
				// e.text is the href of the clicked anchor, which UpdateExampleMessage sets to the
				// example string itself.
				txtContent.setText(e.text);
			}});
		
		// Fills the example link once at startup; the hint label stays empty until the text first
		// changes.
		UpdateExampleMessage();
		
	}

	private void UpdateExampleMessage() {
			String example = dataFormatter.getExample();
			linkGuide.setText(String.format("Use this example: <a href=\"%s\">%s</a>", example, example));
	}

	private void UpdateHint(){
			lblInfo.setText("Hint: " + dataFormatter.getHint( txtContent.getText() ));
	}

	@Override
	public byte[] getValue() {
		if ( dataFormatter == null ) return null;
		// The result comes from the text, so an edit made after setValue is included even though
		// data is not updated.
		return dataFormatter.fromString( txtContent.getText() );
	}

	@Override
	public void setValue(byte[] value) {
		if ( dataFormatter == null ) return;
		// If the formatter rejects the bytes, both the text and data keep their earlier contents.
		try{
			txtContent.setText( dataFormatter.toString(value) );
			data = value;
		} catch (IllegalArgumentException e){
			// Ignore
		}
	}
	

}
