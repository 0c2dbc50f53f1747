/*
 * Shows only an instruction for choosing a binary subtype. It keeps the bytes it is given but
 * never displays or edits them: setValue stores the array and getValue returns the same reference,
 * or null before any value is set.
 */
package t3.utils.docsview.mongodb.editors.inplace;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class InstructionInPlaceBinaryEditor extends InPlaceBinaryEditor{
	byte[] data;
	
	public InstructionInPlaceBinaryEditor(Composite parent, int type) {
		super(parent, type);
		
		// Create layout for this control
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 10;
		gl.horizontalSpacing = 10;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		setLayout(gl);
		
		// Create the guide label
		Label guide = new Label( this, SWT.NONE );
		guide.setLayoutData( new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1) );
		// %n in String.format gives the platform line separator, so the two sentences are
		// separated by a blank line.
		guide.setText( String.format("Select the binary subtype from the list above or type in your custom value, e.g. 0x89%n%nSubtype Ids above 0x80 are reserved for the user space." ) );
		
	}

	@Override
	public byte[] getValue() {
		return data;
	}

	@Override
	public void setValue(byte[] value) {
		data = value;	
	}

}
