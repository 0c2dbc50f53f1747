/*
 * Abstract SWT composite base for the binary editors. It keeps the binary subtype passed to it at
 * construction, and subclasses supply getting and setting the value as bytes.
 */
package t3.utils.docsview.mongodb.editors.inplace;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public abstract class InPlaceBinaryEditor extends Composite {
	
	protected int binaryFieldType;

	public InPlaceBinaryEditor(Composite parent, int type) {
		super(parent, SWT.NONE);
		binaryFieldType = type;
	}
	
	public int getBinaryFieldType(){
		return binaryFieldType;
	}
	
	public abstract byte[] getValue() throws IllegalArgumentException;
	public abstract void setValue(byte[] value);
}
