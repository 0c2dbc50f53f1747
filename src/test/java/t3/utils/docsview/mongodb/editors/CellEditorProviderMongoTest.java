/*
 * Checks the MongoDB cell editor provider in three ways. First, which cell, standalone and dialog
 * editor each field type gets. Second, how cell editors show BSON values as text and read typed
 * text back, including text they refuse. Third, how dialog cell editors open their type's dialog
 * and take its result. Each test gets a new Shell before it runs and disposes it after. The date
 * time zone setting is reset afterwards because one test changes it. Dialogs that block until
 * closed are answered by Widgets.whenOpen callbacks, which are registered before the click that
 * opens them.
 */
package t3.utils.docsview.mongodb.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import t3.utils.docsview.editors.standalone.StandaloneTextCellEditor;
import t3.utils.document.FieldType;
import t3.utils.mongodb.LUUIDFormatter;
import t3.utils.properties.AppProperties;

public class CellEditorProviderMongoTest {
    private final CellEditorProviderMongo provider = new CellEditorProviderMongo();
    private Shell shell;

    @Before
    public void openShell() {
        shell = new Shell(Display.getDefault());
    }

    @After
    public void closeShell() {
        shell.dispose();
        // Resets the zone that turnsTypedTextIntoBsonValues switches, so that it doesn't carry
        // over into the next test.
        AppProperties.INSTANCE.setDateDisplayTimeZone("UTC");
    }

    /**
     * A missing editor prints as "-", so a type without a standalone or dialog editor still gives
     * a three-part string.
     */
    private static String name(Object editor) {
        return editor == null ? "-" : editor.getClass().getSimpleName();
    }

    @Test
    public void handsOutTheEditorsOfEachFieldType() {
        // Each expected string lists the cell, standalone and dialog editor class names, separated
        // by spaces. A type left out of the map must get no editor of any kind ("- - -").
        Map<FieldType, String> expected = new EnumMap<>(FieldType.class);
        expected.put(FieldType.STRING, "CellEditorString StandaloneTextDialogCellEditor DialogEditorMultiline");
        expected.put(FieldType.CODE, "CellEditorCode StandaloneDialogCellEditor DialogEditorCode");
        expected.put(FieldType.BOOLEAN, "CellEditorBoolean StandaloneTextCellEditor -");
        expected.put(FieldType.DATE, "CellEditorDate StandaloneTextCellEditor -");
        expected.put(FieldType.NUMBER, "CellEditorNumber StandaloneTextCellEditor -");
        expected.put(FieldType.NUMBER_INT, "CellEditorNumberInt StandaloneTextCellEditor -");
        expected.put(FieldType.NUMBER_LONG, "CellEditorNumberLong StandaloneTextCellEditor -");
        expected.put(FieldType.TIMESTAMP, "CellEditorTimestamp StandaloneTextCellEditor -");
        expected.put(FieldType.CODE_WITH_SCOPE, "CellEditorCodeWScope StandaloneDialogCellEditor DialogEditorCodeWScope");
        expected.put(FieldType.OBJECT_ID, "CellEditorObjectId StandaloneTextCellEditor -");
        expected.put(FieldType.REGEX, "CellEditorPattern StandaloneDialogCellEditor DialogEditorPattern");
        expected.put(FieldType.DBREF, "CellEditorDBRef StandaloneDialogCellEditor DialogEditorDBRef");
        expected.put(FieldType.BINARY, "CellEditorBinary StandaloneDialogCellEditor DialogEditorBinary");
        expected.put(FieldType.SYMBOL, "CellEditorSymbol StandaloneTextCellEditor -");
        for (FieldType type : FieldType.values()) {
            String got = name(provider.createCellEditor(type, shell)) + " " + name(provider.createStandaloneEditor(type, shell))
                    + " " + name(provider.createDialogEditor(type, shell));
            assertEquals(type.name(), expected.getOrDefault(type, "- - -"), got);
        }
        // The plain text standalone editor is asked for without a type, and must be of exactly
        // this class.
        assertEquals(StandaloneTextCellEditor.class, provider.createStandaloneTextEditor(shell).getClass());
    }

    /** Shows the value, types the text and returns what the editor then gives. */
    private Object edit(FieldType type, Object value, String shown, String typed) {
        // Every type passed here must have a plain Text as its control, or the cast fails. The
        // typed text must be valid, or the assertion fails before the parsed value is returned.
        CellEditor editor = provider.createCellEditor(type, shell);
        editor.setValue(value);
        Text text = (Text) editor.getControl();
        assertEquals(type.name(), shown, text.getText());
        text.setText(typed);
        assertTrue(type.name(), editor.isValueValid());
        return editor.getValue();
    }

    @Test
    public void turnsTypedTextIntoBsonValues() {
        // An ObjectId is shown as its 24 hex digits and read back from them.
        assertEquals(new ObjectId("5f1d7a1e0001020304050607"),
                edit(FieldType.OBJECT_ID, new ObjectId("000000000000000000000001"), "000000000000000000000001", "5f1d7a1e0001020304050607"));
        BSONTimestamp ts = new BSONTimestamp(1500000000, 7);
        // A timestamp is shown as an ISO instant with milliseconds followed by "(#increment)".
        // Typed text may leave out the milliseconds. Here the typed text is one second later with
        // increment 8, so it gives 1500000001 seconds and increment 8.
        assertEquals(new BSONTimestamp(1500000001, 8), edit(FieldType.TIMESTAMP, ts, "2017-07-14T02:40:00.000Z (#7)", "2017-07-14T02:40:01Z (#8)"));
        // The shell form Timestamp(seconds, increment) is accepted as well.
        assertEquals(new BSONTimestamp(1500000001, 8), edit(FieldType.TIMESTAMP, ts, "2017-07-14T02:40:00.000Z (#7)", "Timestamp(1500000001, 8)"));
        // Symbols are shown unescaped, so the quote appears as it is. Typed escapes are decoded:
        // backslash-t becomes a tab.
        assertEquals(new Symbol("x\ty"), edit(FieldType.SYMBOL, new Symbol("a\"b"), "a\"b", "x\\ty"));
        // A string's backslash is shown doubled and its newline as backslash-n. Typing backslash-n
        // gives a newline back, and plain quotes are kept.
        assertEquals("line\n\"two\"", edit(FieldType.STRING, "a\\b\n", "a\\\\b\\n", "line\\n\"two\""));
        // Exponent notation is read as a double: 1e3 gives 1000.0.
        assertEquals(1000.0, edit(FieldType.NUMBER, 2.0, "2.0", "1e3"));
        // Surrounding spaces are trimmed before the int is read.
        assertEquals(-7, edit(FieldType.NUMBER_INT, 5, "5", " -7 "));
        // 9007199254740993 is 2^53 + 1, which a double can't hold exactly. The long editor keeps
        // it exact.
        assertEquals(9007199254740993L, edit(FieldType.NUMBER_LONG, 5L, "5", "9007199254740993"));
        // Boolean text is read regardless of case.
        assertEquals(false, edit(FieldType.BOOLEAN, true, "true", "FALSE"));

        // Dates are shown and read in the configured time zone; ISO text with an offset is read too.
        AppProperties.INSTANCE.setDateDisplayTimeZone("Europe/Berlin");
        // Berlin is one hour ahead of UTC in winter, so the epoch shows as 01:00+01:00. Typed text
        // without an offset is taken as Berlin time, so 14:05:09.123 local becomes 13:05:09.123
        // UTC, which is 1488373509123 ms.
        assertEquals(new Date(1488373509123L), edit(FieldType.DATE, new Date(0), "1970-01-01T01:00:00.000+01:00", "2017-03-01 14:05:09.123"));
        // Text with an explicit Z is read as UTC, and missing milliseconds count as zero.
        assertEquals(new Date(1488373509000L), edit(FieldType.DATE, new Date(0), "1970-01-01T01:00:00.000+01:00", "2017-03-01T13:05:09Z"));
    }

    @Test
    public void refusesTextThatIsNotAValue() {
        Object[][] cases = { { FieldType.BOOLEAN, true, "yes" }, { FieldType.NUMBER, 1.0, "1,5" }, { FieldType.NUMBER_INT, 1, "1.5" },
            { FieldType.NUMBER_LONG, 1L, "9223372036854775808" }, { FieldType.DATE, new Date(), "tomorrow" },
            { FieldType.STRING, "", "trailing\\" }, { FieldType.SYMBOL, new Symbol(""), "\\u00G0" } };
        for (Object[] c : cases) {
            CellEditor editor = provider.createCellEditor((FieldType) c[0], shell);
            editor.setValue(c[1]);
            ((Text) editor.getControl()).setText((String) c[2]);
            assertFalse(c[0].toString(), editor.isValueValid());
            // JFace's CellEditor.getValue returns null while the editor is marked invalid.
            assertNull(editor.getValue());
        }
        // ObjectId and Timestamp keep the value they were given instead.
        ObjectId id = new ObjectId();
        // Eight hex digits are not an ObjectId. The editor stays valid and returns the id it was
        // given.
        assertEquals(id, edit(FieldType.OBJECT_ID, id, id.toHexString(), "5f1d7a1e"));
        BSONTimestamp ts = new BSONTimestamp(60, 1);
        assertEquals(ts, edit(FieldType.TIMESTAMP, ts, "1970-01-01T00:01:00.000Z (#1)", "(#)"));
    }

    @Test
    public void opensTheDialogsOfCellEditors() {
        // The button of a dialog cell editor opens the type's dialog and takes its value.
        CellEditor code = provider.createCellEditor(FieldType.CODE, shell);
        code.setValue(new Code("f()"));
        // Selecting the button opens a modal dialog that doesn't return until it closes. The
        // answer is registered first, so that its timer runs inside that dialog's event loop.
        Widgets.whenOpen("Editor: Code", s -> {
            StyledText editor = Widgets.all(s, StyledText.class).get(0);
            assertEquals("f()", editor.getText());
            editor.setText("g()");
            Widgets.select(Widgets.button(s, "OK"));
        }, null);
        // A dialog cell editor's control is a Composite, and its first Button opens the dialog.
        Button button = Widgets.all((Composite) code.getControl(), Button.class).get(0);
        Widgets.select(button);
        assertEquals(new Code("g()"), code.getValue());

        // The driver reads binary subtype 3 as a UUID: it is edited as that binary value.
        CellEditor binary = provider.createCellEditor(FieldType.BINARY, shell);
        binary.setValue(UUID.fromString("01234567-89ab-cdef-0123-456789abcdef"));
        StringBuilder shown = new StringBuilder();
        Widgets.whenOpen("Editor: Binary", s -> {
            Text data = Widgets.all(s, Text.class).get(0);
            shown.append(data.getText());
            data.setText("AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE");
            Widgets.select(Widgets.button(s, "OK"));
        }, null);
        Widgets.select(Widgets.all((Composite) binary.getControl(), Button.class).get(0));
        // The UUID is shown in upper case in the dialog's data field.
        assertEquals("01234567-89AB-CDEF-0123-456789ABCDEF", shown.toString());
        // The result is a subtype 3 Binary whose bytes come from the legacy UUID formatter, not
        // the UUID itself.
        assertEquals(new Binary((byte) 3, new LUUIDFormatter().fromString("AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE")), binary.getValue());

        // Tab on the button reaches the editor's control, where the viewer listens to move on.
        List<Integer> traversed = new ArrayList<>();
        code.getControl().addTraverseListener(e -> traversed.add(e.detail));
        Event tab = new Event();
        tab.detail = SWT.TRAVERSE_TAB_NEXT;
        // A Tab traversal on the button is passed on unchanged to the listener on the editor's
        // control.
        button.notifyListeners(SWT.Traverse, tab);
        assertEquals(Arrays.asList(SWT.TRAVERSE_TAB_NEXT), traversed);

        // Ctrl+Enter in a string cell opens the multi-line dialog.
        CellEditor string = provider.createCellEditor(FieldType.STRING, shell);
        string.setValue("one");
        Widgets.whenOpen("Editor: String", s -> {
            Widgets.all(s, Text.class).get(0).setText("one\ntwo");
            Widgets.select(Widgets.button(s, "OK"));
        }, null);
        Event enter = new Event();
        enter.character = SWT.CR;
        enter.stateMask = SWT.CTRL;
        // Ctrl with Enter opens the multi-line dialog instead of ending the edit.
        string.getControl().notifyListeners(SWT.KeyDown, enter);
        assertEquals("one\ntwo", string.getValue());
        // The cell text shows the dialog's newline escaped as backslash-n.
        assertEquals("one\\ntwo", ((Text) string.getControl()).getText());
    }
}
