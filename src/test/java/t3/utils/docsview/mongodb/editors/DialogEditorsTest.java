/*
 * Drives each MongoDB dialog editor: binary, DBRef, code, code with scope, pattern and multiline.
 * Each dialog is opened without blocking on a value. Its widgets are then changed through Widgets
 * the way a user would, OK is pressed, and the content the dialog returns is checked. Since open()
 * returns at once, most steps act directly on the dialog's shell. Only dialogs that the code under
 * test opens and waits for are answered via Widgets.whenOpen before the triggering click: nested
 * editors, message boxes and the native file dialog. The error cases check that OK on bad input
 * shows a message and leaves the dialog open.
 */
package t3.utils.docsview.mongodb.editors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.BasicBSONObject;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.ObjectId;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mongodb.DBRef;

import t3.utils.docsview.editors.DialogEditor;
import t3.utils.docsview.editors.DialogEditorMultiline;
import t3.utils.docsview.editors.DialogEditorPattern;
import t3.utils.docsview.mongodb.editors.inplace.ComplexInPlaceBinaryEditor;
import t3.utils.docsview.mongodb.editors.inplace.SimpleInPlaceBinaryEditor;
import t3.utils.document.BinaryTypeId;
import t3.utils.document.FieldType;
import t3.utils.mongodb.BinaryFormatter;
import t3.utils.mongodb.LUUIDFormatter;
import t3.utils.mongodb.MD5Formatter;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.UUIDFormatter;

public class DialogEditorsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Shell shell;

    @Before
    public void openShell() {
        shell = new Shell(Display.getDefault());
    }

    @After
    public void closeShell() {
        shell.dispose();
    }

    /** Opens the dialog on the value without waiting for it to close, and returns its shell. */
    private static Shell open(DialogEditor<?> dialog, Object value) {
        // The content is set first. With blocking off, open() returns at once, and the dialog's
        // shell is built and can be driven directly.
        dialog.setContent(value);
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog.getShell();
    }

    private static void pressOk(Shell s) {
        Widgets.select(Widgets.button(s, "OK"));
    }

    private static Text text(Shell s, int index) {
        return Widgets.all(s, Text.class).get(index);
    }

    /**
     * Returns the old text, so a caller can check what was shown and replace it in one call.
     */
    private static String styledText(Shell s, int index, String newText) {
        StyledText styled = Widgets.all(s, StyledText.class).get(index);
        String old = styled.getText();
        styled.setText(newText);
        return old;
    }

    /** Picks the combo item as the user would. */
    private static void pick(Combo combo, int index) {
        // Combo.select sends no Selection event in SWT, so the helper sends one, as a user's pick
        // would.
        combo.select(index);
        Widgets.select(combo);
    }

    @Test
    public void binaryDialogEditsHexAndBase64InPlace() {
        DialogEditorBinary dialog = new DialogEditorBinary(shell, null);
        Shell s = open(dialog, new Binary((byte) 0, new byte[] {1, 2, 3}));
        Combo combo = Widgets.all(s, Combo.class).get(0);
        // The combo holds one item per known subtype id, and item 6 is the user-defined subtype
        // 0x80.
        assertEquals(BinaryTypeId.KNOWNTYPEIDS.length, combo.getItemCount());
        assertEquals("0x80: User defined", combo.getItem(6));
        assertEquals("0x00: Generic", combo.getText());
        // Generic data is first shown as hex, two digits per byte: {1, 2, 3} gives "010203".
        assertEquals("010203", text(s, 0).getText());

        // Radio buttons send a selection to the one that was deselected as well.
        Widgets.button(s, "Base64").setSelection(true);
        Widgets.button(s, "Hex").setSelection(false);
        Widgets.select(Widgets.button(s, "Hex"));
        assertEquals("AQID", text(s, 0).getText());
        // Edit in place makes the data text editable. "CgsM" is the Base64 of {10, 11, 12}.
        Widgets.select(Widgets.button(s, "Edit in place"));
        text(s, 0).setText("CgsM");
        pressOk(s);
        assertEquals(Window.OK, dialog.getReturnCode());
        assertEquals(new Binary((byte) 0, new byte[] {10, 11, 12}), dialog.getContent());
    }

    @Test
    public void binaryDialogSwitchesToBase64WhenHexIsDeselectedFirst() {
        DialogEditorBinary dialog = new DialogEditorBinary(shell, null);
        Shell s = open(dialog, new Binary((byte) 0, new byte[] {1, 2, 3}));
        // Some platforms send Hex its deselection before they mark Base64 selected.
        Widgets.button(s, "Hex").setSelection(false);
        Widgets.select(Widgets.button(s, "Hex"));
        Widgets.button(s, "Base64").setSelection(true);
        Widgets.select(Widgets.button(s, "Base64"));
        assertEquals("AQID", text(s, 0).getText());
    }

    @Test
    public void binaryDialogEditsUuidLegacyUuidAndMd5() {
        // Combo indexes 3 to 5 are subtypes 3 to 5, paired with the legacy UUID, UUID and MD5
        // formatters through formatters[type - 3]. Each of these subtypes gets one simple in-place
        // editor.
        BinaryFormatter[] formatters = {new LUUIDFormatter(), new UUIDFormatter(), new MD5Formatter()};
        for (int type = 3; type <= 5; type++) {
            DialogEditorBinary dialog = new DialogEditorBinary(shell, null);
            Shell s = open(dialog, new Binary(new byte[0]));
            pick(Widgets.all(s, Combo.class).get(0), type);
            assertEquals(1, Widgets.all(s, SimpleInPlaceBinaryEditor.class).size());
            String example = formatters[type - 3].getExample();
            text(s, 0).setText(example);
            pressOk(s);
            assertEquals(new Binary((byte) type, formatters[type - 3].fromString(example)), dialog.getContent());
        }
    }

    @Test
    public void binaryDialogKeepsTypedDataWhenASubtypeFrom0x80IsPicked() {
        DialogEditorBinary dialog = new DialogEditorBinary(shell, null);
        Shell s = open(dialog, new Binary((byte) 0x80, new byte[] {1}));
        Combo combo = Widgets.all(s, Combo.class).get(0);
        assertEquals("0x80: User defined", combo.getText());
        Widgets.select(Widgets.button(s, "Edit in place"));
        // Hex is accepted in lower case here: "0a0b" gives {10, 11}. Picking the same user-defined
        // subtype again must not reset this typed data.
        text(s, 0).setText("0a0b");
        pick(combo, 6);
        pressOk(s);
        assertEquals(new Binary((byte) 0x80, new byte[] {10, 11}), dialog.getContent());
    }

    @Test
    public void binaryDialogTakesSubtypesTypedAsHex() {
        DialogEditorBinary dialog = new DialogEditorBinary(shell, null);
        Shell s = open(dialog, new Binary((byte) 0, new byte[] {1}));
        Combo combo = Widgets.all(s, Combo.class).get(0);
        // A subtype typed into the combo is read as hex when Enter sends DefaultSelection. 0x8f
        // (143) gets the complex editor.
        combo.setText("0x8f");
        combo.notifyListeners(SWT.DefaultSelection, new Event());
        assertEquals(0x8f, Widgets.all(s, ComplexInPlaceBinaryEditor.class).get(0).getBinaryFieldType());

        // Anything else leaves no data editor and OK disabled.
        combo.setText("0xZZ");
        combo.notifyListeners(SWT.DefaultSelection, new Event());
        assertTrue(Widgets.all(s, ComplexInPlaceBinaryEditor.class).isEmpty());
        assertFalse(Widgets.button(s, "OK").isEnabled());
    }

    @Test
    public void binaryDialogImportsAndExportsFiles() throws Exception {
        // Twelve bytes, which show as 24 upper-case hex digits once pasted.
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        File source = folder.newFile("in.bin");
        Files.write(source.toPath(), data);
        Clipboard clipboard = new Clipboard(Display.getDefault());
        // The clipboard holds a file list with the one source path, which "Paste file" reads in.
        clipboard.setContents(new Object[] {new String[] {source.getPath()}}, new Transfer[] {FileTransfer.getInstance()});
        clipboard.dispose();

        DialogEditorBinary dialog = new DialogEditorBinary(shell, null);
        Shell s = open(dialog, new Binary(new byte[0]));
        Widgets.select(Widgets.button(s, "Paste file"));
        assertEquals("0102030405060708090A0B0C", text(s, 0).getText());

        // The file dialog is native: the path is typed into it until the export reports back.
        File target = new File(folder.getRoot(), "out.bin");
        StringBuilder message = new StringBuilder();
        // The native file dialog can't be driven as an SWT shell. Every 300 ms the retry presses
        // Ctrl+A and types the path with Enter, until the "Export File" message shell appears. Its
        // labels are then kept and it is closed.
        Widgets.whenOpen("Export File", e -> {
            message.append(Widgets.labels(e));
            e.close();
        }, () -> type(SWT.CTRL, 'a', target.getPath() + "\r"));
        Widgets.select(Widgets.button(s, "Export file..."));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // The message reports the byte count and the target path.
        assertTrue(message.toString(), message.toString().contains("12 bytes exported to " + target.getPath()));
        pressOk(s);
        assertEquals(new Binary((byte) 0, data), dialog.getContent());
    }

    /** Posts the key with the modifier held, then the characters, as key presses to the focused window. */
    private static void type(int modifier, char key, String chars) {
        Display display = Display.getDefault();
        // The modifier goes down first and up last, so the key is pressed while it is held.
        // Display.post sends the events to whichever window has the focus.
        post(display, SWT.KeyDown, modifier, (char) 0);
        post(display, SWT.KeyDown, 0, key);
        post(display, SWT.KeyUp, 0, key);
        post(display, SWT.KeyUp, modifier, (char) 0);
        for (char c : chars.toCharArray()) {
            // A carriage return also carries SWT.CR as its key code, so that it acts as Enter.
            // Other characters carry key code 0.
            post(display, SWT.KeyDown, c == '\r' ? SWT.CR : 0, c);
            post(display, SWT.KeyUp, c == '\r' ? SWT.CR : 0, c);
        }
    }

    private static void post(Display display, int type, int keyCode, char c) {
        Event e = new Event();
        e.type = type;
        e.keyCode = keyCode;
        e.character = c;
        display.post(e);
    }

    @Test
    public void dbRefDialogEditsRefIdOfAnyTypeAndDatabase() {
        DBRef ref = new DBRef(null, "users", new ObjectId("5f1d7a1e0001020304050607"));
        ref.setCustomDatabase("crm");
        DialogEditorDBRef dialog = new DialogEditorDBRef(shell, new MongoConverter(), new CellEditorProviderMongo());
        Shell s = open(dialog, ref);
        // The three texts are, in order, the collection, the id and the database.
        assertEquals("users", text(s, 0).getText());
        assertEquals("5f1d7a1e0001020304050607", text(s, 1).getText());
        assertEquals("crm", text(s, 2).getText());

        // An id edited in a dialog: the value editor's button opens the type's dialog.
        List<FieldType> types = java.util.Arrays.asList(new MongoConverter().getEditableTypes());
        // The combo index is the type's position in getEditableTypes. Picking CODE gives the id a
        // dialog value editor with a "..." button.
        pick(Widgets.all(s, Combo.class).get(0), types.indexOf(FieldType.CODE));
        Widgets.whenOpen("Editor: Code", c -> {
            styledText(c, 0, "g()");
            pressOk(c);
        }, null);
        Widgets.select(Widgets.button(s, "..."));
        assertEquals("g()", text(s, 1).getText());
        text(s, 0).setText("orders");
        // An empty database text gives a DBRef with no custom database.
        text(s, 2).setText("");
        pressOk(s);
        DBRef result = dialog.getContent();
        assertEquals("orders", result.getRef());
        assertEquals(new Code("g()"), result.getId());
        assertFalse(result.hasCustomDatabase());
    }

    @Test
    public void codeDialogsEditCodeAndScope() {
        DialogEditorCode code = new DialogEditorCode(shell, null);
        Shell s = open(code, new Code("f()"));
        assertEquals("f()", styledText(s, 0, "g()"));
        pressOk(s);
        assertEquals(new Code("g()"), code.getContent());

        DialogEditorCodeWScope withScope = new DialogEditorCodeWScope(shell, new MongoConverter());
        s = open(withScope, new CodeWScope("f()", new BasicBSONObject("a", 1)));
        assertEquals("f()", styledText(s, 0, "g()"));
        // The scope is shown as JSON with the int as NumberInt(1). Whitespace is collapsed so that
        // the layout of the output doesn't matter.
        assertEquals("{ \"a\" : NumberInt(1) }", styledText(s, 1, "{ b : 2 }").replaceAll("\\s+", " "));
        pressOk(s);
        // A scope typed with an unquoted key is read back as a document.
        assertEquals(new CodeWScope("g()", new BasicBSONObject("b", 2)), withScope.getContent());
    }

    @Test
    public void patternAndMultilineDialogsEditTheirText() {
        DialogEditorPattern pattern = new DialogEditorPattern(shell, null);
        Shell s = open(pattern, Pattern.compile("ab", Pattern.CASE_INSENSITIVE));
        assertEquals("ab", text(s, 0).getText());
        // The first four buttons are the flag checkboxes. The first one is checked for
        // CASE_INSENSITIVE.
        List<Button> flags = Widgets.all(s, Button.class).subList(0, 4);
        assertTrue(flags.get(0).getSelection());
        text(s, 0).setText("^a.c");
        flags.get(0).setSelection(false);
        flags.get(2).setSelection(true);
        pressOk(s);
        assertEquals("^a.c", pattern.getContent().pattern());
        // Clearing the first flag and checking the third leaves only DOTALL in the flags.
        assertEquals(Pattern.DOTALL, pattern.getContent().flags());

        DialogEditorMultiline multiline = new DialogEditorMultiline(shell, null);
        s = open(multiline, "a\nb");
        assertEquals("a\nb", text(s, 0).getText());
        text(s, 0).setText("x\ny");
        pressOk(s);
        assertEquals("x\ny", multiline.getContent());
    }

    /** Presses OK with the error dialog closed as it opens; returns its message. */
    private static String pressOkExpectingError(Shell s, String title) {
        StringBuilder message = new StringBuilder();
        // The error box is modal, so closing it is registered before OK is pressed. An undisposed
        // shell afterwards shows that the dialog stayed open.
        Widgets.closeWhenOpen(title, message);
        pressOk(s);
        assertFalse(s.isDisposed());
        return message.toString();
    }

    @Test
    public void dialogsStayOpenOnInvalidInput() {
        DialogEditorBinary binary = new DialogEditorBinary(shell, null);
        Shell s = open(binary, new Binary(new byte[0]));
        Widgets.select(Widgets.button(s, "Edit in place"));
        // "0G" is not hex.
        text(s, 0).setText("0G");
        assertTrue(pressOkExpectingError(s, "Invalid data").contains("can't be converted"));

        DialogEditorDBRef dbRef = new DialogEditorDBRef(shell, new MongoConverter(), new CellEditorProviderMongo());
        s = open(dbRef, new DBRef(null, "users", new ObjectId()));
        List<FieldType> types = java.util.Arrays.asList(new MongoConverter().getEditableTypes());
        // With NUMBER_INT as the id type, the text "x" gives no id.
        pick(Widgets.all(s, Combo.class).get(0), types.indexOf(FieldType.NUMBER_INT));
        text(s, 1).setText("x");
        assertTrue(pressOkExpectingError(s, "Error").contains("The $id field was not set."));

        DialogEditorCodeWScope withScope = new DialogEditorCodeWScope(shell, new MongoConverter());
        s = open(withScope, new CodeWScope("f()", new BasicBSONObject()));
        styledText(s, 1, "{ a : ");
        assertTrue(pressOkExpectingError(s, "Error").contains("not to be a valid JSON document"));
        // After the scope error, the Scope tab is the one selected.
        assertEquals("Scope", Widgets.all(s, TabFolder.class).get(0).getSelection()[0].getText());

        DialogEditorPattern pattern = new DialogEditorPattern(shell, null);
        s = open(pattern, Pattern.compile(""));
        text(s, 0).setText("(a");
        // The message comes from Java's Pattern syntax error for the unclosed group.
        assertTrue(pressOkExpectingError(s, "Invalid regular expression").contains("Unclosed group"));
    }
}
