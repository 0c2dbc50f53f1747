/*
 * Checks the tool tip that EditorLogicObjectId shows while an ObjectId is typed into a
 * StandaloneTextCellEditor. Focus creates it with the id's validity and parts, each text change
 * rewrites it, and losing focus clears the logic's toolTip field. Events are sent straight to the
 * text control, so the shell is never opened.
 */
package t3.utils.docsview.mongodb.editors.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.bson.types.ObjectId;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import t3.utils.docsview.editors.standalone.StandaloneTextCellEditor;
import t3.utils.docsview.mongodb.editors.CellEditorProviderMongo;
import t3.utils.mongodb.MongoConverter;

public class EditorLogicObjectIdTest {
    @Test
    public void toolTipBreaksTheTypedIdIntoItsParts() {
        Shell shell = new Shell(Display.getDefault());
        try {
            EditorLogicObjectId logic = new EditorLogicObjectId();
            StandaloneTextCellEditor editor = new StandaloneTextCellEditor(shell, logic, new MongoConverter(), new CellEditorProviderMongo());
            editor.setValue(new ObjectId("5f1d7a1e0001020304050607"));
            // The editor's first child is the Text that the user types into.
            Text text = (Text) editor.getChildren()[0];

            // Focus shows the tool tip, each edit updates it and losing the focus removes it.
            text.notifyListeners(SWT.FocusIn, new Event());
            // %n gives the platform line separator that the message uses.
            assertEquals(String.format("Valid ObjectId: true %nCreation Time:  2020-07-26T12:42:06.000Z %n"
                    + "Machine Id:     258 %nProcess Id:     772 %nInc Value:      329223"), logic.toolTip.getMessage());
            // Twenty-two hex digits are two short of an ObjectId, so every part becomes unknown.
            text.setText("5f1d7a1e00010203040506");
            assertEquals(String.format("Valid ObjectId: false (too short) %nCreation Time:  <unknown> %n"
                    + "Machine Id:     <unknown> %nProcess Id:     <unknown> %nInc Value:      <unknown>"), logic.toolTip.getMessage());
            text.notifyListeners(SWT.FocusOut, new Event());
            assertNull(logic.toolTip);
        } finally {
            // The shell is disposed even when an assertion fails.
            shell.dispose();
        }
    }
}
