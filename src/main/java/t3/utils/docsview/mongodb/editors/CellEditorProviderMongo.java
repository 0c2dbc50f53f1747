/*
 * Maps each field type to a MongoDB editor in three forms: an in-table cell editor, a standalone
 * editor and a dialog editor. Every call builds new objects, including a fresh MongoConverter for
 * each editor that takes one, so no converter is shared between editors. The provider passes
 * itself into editors that take a provider, such as the string, DBRef and standalone editors.
 * Types without a matching case get null from each of the three type-based factories, so callers
 * must handle a missing editor.
 */
package t3.utils.docsview.mongodb.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docsview.editors.CellEditorBoolean;
import t3.utils.docsview.editors.CellEditorDate;
import t3.utils.docsview.editors.CellEditorNumber;
import t3.utils.docsview.editors.CellEditorNumberInt;
import t3.utils.docsview.editors.CellEditorNumberLong;
import t3.utils.docsview.editors.CellEditorPattern;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.CellEditorString;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.docsview.editors.DialogEditorMultiline;
import t3.utils.docsview.editors.DialogEditorPattern;
import t3.utils.docsview.editors.logic.EditorLogicBoolean;
import t3.utils.docsview.editors.logic.EditorLogicDate;
import t3.utils.docsview.editors.logic.EditorLogicNumber;
import t3.utils.docsview.editors.logic.EditorLogicNumberInt;
import t3.utils.docsview.editors.logic.EditorLogicNumberLong;
import t3.utils.docsview.editors.logic.EditorLogicString;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.docsview.editors.standalone.StandaloneDialogCellEditor;
import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.docsview.editors.standalone.StandaloneTextCellEditor;
import t3.utils.docsview.editors.standalone.StandaloneTextDialogCellEditor;
import t3.utils.docsview.mongodb.editors.logic.EditorLogicObjectId;
import t3.utils.docsview.mongodb.editors.logic.EditorLogicSymbol;
import t3.utils.docsview.mongodb.editors.logic.EditorLogicTimestamp;
import t3.utils.document.FieldType;
import t3.utils.mongodb.MongoConverter;

public class CellEditorProviderMongo extends CellEditorProvider{

	@Override
	public CellEditor createCellEditor(FieldType type, Composite parent) {
		// Strings, booleans, dates and numbers use the shared editors, while the BSON-specific
		// types use classes from this package; only STRING and DBREF receive this provider.
		switch(type) {
		case STRING :	    return new CellEditorString(parent, this);
		case CODE :   	    return new CellEditorCode(parent, new MongoConverter());
		case BOOLEAN :	    return new CellEditorBoolean(parent);
		case DATE : 	    return new CellEditorDate(parent);
		case NUMBER :	    return new CellEditorNumber(parent);
		case NUMBER_INT :   return new CellEditorNumberInt(parent);
		case NUMBER_LONG :  return new CellEditorNumberLong(parent);
		case TIMESTAMP :    return new CellEditorTimestamp(parent);
		case CODE_WITH_SCOPE :   return new CellEditorCodeWScope(parent, new MongoConverter());
		case OBJECT_ID :    return new CellEditorObjectId(parent);
		case REGEX :  	    return new CellEditorPattern(parent);
		case DBREF :  	    return new CellEditorDBRef(parent, new MongoConverter(), this);
		case BINARY :		return new CellEditorBinary(parent, new MongoConverter());
		case SYMBOL :	    return new CellEditorSymbol(parent);
		}
		// Reached for any type without a case above, so the caller gets no editor.
		return null;
	}

	@Override
	public StandaloneEditor createStandaloneEditor(FieldType type, Composite parent) {
		// Types edited as one line of text get a StandaloneTextCellEditor with the matching logic
		// object. CODE, CODE_WITH_SCOPE, REGEX, DBREF and BINARY get a StandaloneDialogCellEditor
		// that is told its FieldType, and STRING alone gets the combined text-and-dialog variant.
		switch(type) {
		case STRING :	    return new StandaloneTextDialogCellEditor(parent, new EditorLogicString(), FieldType.STRING, new MongoConverter(), this);
		case CODE :   	    return new StandaloneDialogCellEditor(parent, FieldType.CODE, new MongoConverter(), this);
		case BOOLEAN :	    return new StandaloneTextCellEditor(parent, new EditorLogicBoolean(), new MongoConverter(), this);
		case DATE : 	    return new StandaloneTextCellEditor(parent, new EditorLogicDate(), new MongoConverter(), this);
		case NUMBER :	    return new StandaloneTextCellEditor(parent, new EditorLogicNumber(), new MongoConverter(), this);
		case NUMBER_INT :   return new StandaloneTextCellEditor(parent, new EditorLogicNumberInt(), new MongoConverter(), this);
		case NUMBER_LONG :  return new StandaloneTextCellEditor(parent, new EditorLogicNumberLong(), new MongoConverter(), this);
		case TIMESTAMP :    return new StandaloneTextCellEditor(parent, new EditorLogicTimestamp(), new MongoConverter(), this);
		case CODE_WITH_SCOPE :   return new StandaloneDialogCellEditor(parent, FieldType.CODE_WITH_SCOPE, new MongoConverter(), this);
		case OBJECT_ID :    return new StandaloneTextCellEditor(parent, new EditorLogicObjectId(), new MongoConverter(), this);
		case REGEX :  	    return new StandaloneDialogCellEditor(parent, FieldType.REGEX, new MongoConverter(), this);
		case DBREF :  	    return new StandaloneDialogCellEditor(parent, FieldType.DBREF, new MongoConverter(), this);
		case BINARY :		return new StandaloneDialogCellEditor(parent, FieldType.BINARY, new MongoConverter(), this);
		case SYMBOL :	    return new StandaloneTextCellEditor(parent, new EditorLogicSymbol(), new MongoConverter(), this);
		}
		return null;
	}
	
	@Override
	public DialogEditor<?> createDialogEditor(FieldType type, Shell parent) {
		// Six types have a dialog: the five given a StandaloneDialogCellEditor above, plus STRING,
		// whose standalone editor also combines text and dialog. Every other type returns null.
		switch(type) {
		case STRING :	    	return new DialogEditorMultiline(parent, new MongoConverter());
		case CODE :   	    	return new DialogEditorCode(parent, new MongoConverter());
		case CODE_WITH_SCOPE :  return new DialogEditorCodeWScope(parent, new MongoConverter());
		case REGEX :  	    	return new DialogEditorPattern(parent, new MongoConverter());
		case DBREF : 			return new DialogEditorDBRef(parent, new MongoConverter(), this);
		// Here the dialog gets a converter, unlike the one CellEditorBinary builds, which receives
		// null.
		case BINARY :			return new DialogEditorBinary(parent, new MongoConverter());
		default :				return null;
		}
	}

	/**
	 * Builds a single-line string editor with EditorLogicString and a fresh MongoConverter,
	 * independent of any field type.
	 */
	public StandaloneEditor createStandaloneTextEditor(Composite parent) {
		return new StandaloneTextCellEditor(parent, new EditorLogicString(), new MongoConverter(), this);
	}
}
