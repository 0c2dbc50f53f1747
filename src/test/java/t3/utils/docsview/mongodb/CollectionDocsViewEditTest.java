package t3.utils.docsview.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;

/**
 * Drives the collection tab's popup menu and the dialogs it opens, as a user does.
 */
public class CollectionDocsViewEditTest extends CollectionTabDriver {
    private static DBCollection people;

    @Before
    public void openView() {
        people = client.getDB("db").getCollection("people");
        people.drop();
        people.insert(Arrays.<DBObject>asList(
                new BasicDBObject("_id", 1).append("name", "ann").append("age", 30).append("tags", Arrays.asList("a", "b", "c"))
                        .append("address", new BasicDBObject("city", "Oslo")),
                new BasicDBObject("_id", 2).append("name", "bob").append("age", 40),
                new BasicDBObject("_id", 3).append("name", "cid").append("age", 50)));
        view = app.openTab("people", parent -> new CollectionDocsView(parent, app, connection(), "db", "people"));
        waitFor(() -> view.getContainer().size() == 3);
        answerDialogs();
    }

    @After
    public void closeView() {
        view.dispose();
    }

    /** Waits for the tool tab that a menu item opened to show its result. */
    private static ToolResultView tool() {
        org.eclipse.swt.custom.CTabFolder tabs = (org.eclipse.swt.custom.CTabFolder) ((Composite) app.getShell().getChildren()[1]).getChildren()[1];
        waitFor(() -> tabs.getSelection().getControl() instanceof ToolResultView && !tabs.getSelection().getControl().isDisposed()
                && ((ToolResultView) tabs.getSelection().getControl()).getContainer().size() > 0);
        return (ToolResultView) tabs.getSelection().getControl();
    }

    private Document doc(int id) {
        return view.getContainer().getDocuments().stream().filter(d -> d.getIdField().getValue().equals(id)).findFirst().get();
    }

    private static DBObject stored(int id) {
        return people.findOne(new BasicDBObject("_id", id));
    }

    private void waitForStored(int id, String key, Object value) {
        waitFor(() -> {
            DBObject doc = stored(id);
            return doc != null && value.equals(doc.get(key));
        });
    }

    @Test
    public void editsValuesInPlaceAndChangesTheirType() {
        Field age = doc(1).getField("age");
        TreeViewer viewer = view.getDocsView().getDocsTreeView().getTreeViewer();
        viewer.editElement(age, 1);
        Text editor = (Text) Arrays.stream(viewer.getTree().getChildren()).filter(c -> c instanceof Text).findFirst().get();
        editor.setText("31");
        viewer.applyEditorValue();
        waitForStored(1, "age", 31);

        select(age);
        menu("Change Type", FieldType.STRING.toString());
        waitForStored(1, "age", "31");
        assertEquals(FieldType.STRING, age.getType());

        // A write that fails puts back the old value and the old type.
        people.remove(new BasicDBObject("_id", 1));
        menu("Change Type", FieldType.NUMBER_LONG.toString());
        answer("|OK");
        assertEquals("31", age.getValue());
        assertEquals(FieldType.STRING, age.getType());
    }

    @Test
    public void renamesKeysAndEditsValuesInOneOrAllDocuments() {
        select(doc(1).getField("name"));
        menu("Rename Key…");
        answer("first|OK", "|Current Document");
        waitForStored(1, "first", "ann");
        assertEquals("bob", stored(2).get("name"));

        select(doc(2).getField("name"));
        menu("Rename Key…");
        answer("nick|OK", "|All Documents");
        waitForStored(3, "nick", "cid");

        select(doc(2).getField("age"));
        menu("Edit Value…");
        answer("NumberLong(7)|OK", "|All Documents");
        waitFor(() -> people.count(new BasicDBObject("age", 7L)) == 3);
    }

    /** Runs the action, then waits for the view to show the documents of its query again. */
    private void shownAgain(Runnable action) {
        view.updateStatus("", 0);
        action.run();
        waitFor(() -> view.getStatus(0).endsWith("documents"));
    }

    @Test
    public void changesOnlyTheResultSetWhateverItsQuery() {
        people.update(new BasicDBObject("_id", 2), new BasicDBObject("$set", new BasicDBObject("address", new BasicDBObject("city", "Rome"))));
        people.update(new BasicDBObject("_id", 3), new BasicDBObject("$set", new BasicDBObject("address", new BasicDBObject())));
        view.txtQuery.setText("{$and: [{age: {$gte: 40}}]}");
        shownAgain(view::startQueryDocs);
        shownAgain(() -> {
            select(doc(2).getField("name"));
            menu("Rename Key…");
            answer("nick|OK", "|Result Set");
        });
        assertEquals("cid", stored(3).get("nick"));
        assertEquals("ann", stored(1).get("name"));

        // A key added under an object goes only where it is missing.
        shownAgain(() -> {
            select(doc(3).getField("address"));
            menu("Add Key…");
            answer("city|OK", "\"Paris\"|OK", "|Result Set");
        });
        assertEquals(new BasicDBObject("city", "Paris"), stored(3).get("address"));
        assertEquals(new BasicDBObject("city", "Rome"), stored(2).get("address"));

        // The query's own condition on the field edited holds.
        view.txtQuery.setText("{age: {$gt: 35}}");
        shownAgain(() -> {
            select(doc(2).getField("age"));
            menu("Edit Value…");
            answer("60|OK", "|Result Set");
        });
        assertEquals(60, stored(3).get("age"));
        assertEquals(30, stored(1).get("age"));
        shownAgain(() -> {
            select(doc(2));
            menu("Set Value at Path…");
            answer("age|OK", "61|OK", "|Result Set");
        });
        assertEquals(61, stored(3).get("age"));
        assertEquals(30, stored(1).get("age"));
    }

    @Test
    public void addsAndRemovesKeysValuesAndArrayElements() {
        select(doc(2));
        menu("Add Key…");
        answer("city|OK", "\"Rome\"|OK", "|Current Document");
        waitForStored(2, "city", "Rome");

        select(doc(3));
        menu("Set Value at Path…");
        answer("x.y.z|OK", "5|OK", "|Current Document");
        waitFor(() -> new BasicDBObject("y", new BasicDBObject("z", 5)).equals(stored(3).get("x")));

        select(doc(1).getField("age"));
        menu("Remove Field");
        answer("|This Document");
        waitFor(() -> !stored(1).containsField("age"));

        ArrayField tags = (ArrayField) doc(1).getField("tags");
        select(tags);
        menu("Add Element…");
        answer("\"d\"|OK");
        waitFor(() -> Arrays.asList("a", "b", "c", "d").equals(stored(1).get("tags")));
        menu("Remove First Element");
        waitFor(() -> Arrays.asList("b", "c", "d").equals(stored(1).get("tags")));
        menu("Remove Last Element");
        waitFor(() -> Arrays.asList("b", "c").equals(stored(1).get("tags")));
        waitFor(() -> tags.getNumChildren() == 2);
        select(tags.getElement(1));
        menu("Remove Element");
        waitFor(() -> Arrays.asList("b").equals(stored(1).get("tags")));
    }

    @Test
    public void insertsReplacesRefreshesAndDeletesDocuments() {
        menu("Insert Document…");
        answer("{_id: 4, name: 'dan'}|OK");
        waitForStored(4, "name", "dan");
        waitFor(() -> view.getContainer().size() == 4);

        select(doc(2));
        menu("Edit Document…");
        answer("{_id: 2, name: 'bea'}|OK");
        waitFor(() -> !stored(2).containsField("age"));
        waitFor(() -> "bea".equals(doc(2).getField("name").getValue()));

        people.update(new BasicDBObject("_id", 3), new BasicDBObject("$set", new BasicDBObject("age", 51)));
        select(doc(3));
        menu("Refresh Document");
        waitFor(() -> Integer.valueOf(51).equals(doc(3).getField("age").getValue()));

        menu("Delete Document");
        answer("|Yes");
        waitFor(() -> stored(3) == null);

        // A mixed selection: a whole document and a field of another.
        select(doc(4), doc(1).getField("address"));
        menu("Delete Selected Items");
        answer("|Yes");
        waitFor(() -> stored(4) == null && !stored(1).containsField("address"));
        assertTrue(seen.contains("Delete 1 document(s), 1 field(s) and 0 array element(s)?"));
    }

    @Test
    public void updatesAndRemovesByQuery() {
        menu("Update Documents…");
        answer("{age: {$gte: 40}}|OK", "{$set: {senior: true}}|OK", "|All Matching", "|OK");
        waitFor(() -> people.count(new BasicDBObject("senior", true)) == 2);

        menu("Remove Documents…");
        answer("{senior: true}|OK", "|OK");
        waitFor(() -> people.count() == 1);
        waitFor(() -> view.getContainer().size() == 1);
    }

    @Test
    public void copiesValuesFieldsAndDocuments() {
        Clipboard clipboard = new Clipboard(display);
        select(doc(1).getField("name"));
        menu("Copy Value");
        waitFor(() -> "ann".equals(clipboard.getContents(TextTransfer.getInstance())));
        menu("Copy Field");
        waitFor(() -> "\"name\" : \"ann\"".equals(clipboard.getContents(TextTransfer.getInstance())));
        select(doc(2), doc(3).getField("age"));
        menu("Copy Documents");
        waitFor(() -> String.valueOf(clipboard.getContents(TextTransfer.getInstance())).contains("\"cid\""));
        clipboard.dispose();
    }

    @Test
    public void countsExplainsFindsFirstAndGoesToAnId() {
        view.txtQuery.setText("{age: {$gt: 35}}");
        menu("Count Documents");
        answer("|OK");
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("2 documents")));

        menu("Tools", "Explain Query");
        ToolResultView explain = tool();
        assertEquals(2, explain.getContainer().getDocument(0).getField("n").getValue());
        explain.dispose();

        menu("Find First");
        waitFor(() -> view.getContainer().size() == 1);
        assertEquals(2, view.getContainer().getDocument(0).getIdField().getValue());

        menu("Go to _id…");
        answer("3|OK");
        waitFor(() -> view.getContainer().size() == 1 && view.getContainer().getDocument(0).getIdField().getValue().equals(3));
    }

    @Test
    public void showsStatisticsServerInformationAndCurrentOperations() {
        String[][] tools = { { "Collection Statistics", "ns" }, { "Database Statistics", "db" }, { "All Collections' Statistics", "Count" },
                { "Server Build Info", "version" }, { "Server Status", "uptime" } };
        for (String[] item : tools) {
            menu("Tools", item[0]);
            ToolResultView result = tool();
            assertTrue(item[0], result.getContainer().getDocument(0).hasField(item[1]));
            result.dispose();
        }
        menu("Tools", "Index Properties…");
        answer("_id_|OK");
        ToolResultView index = tool();
        assertEquals("_id_", index.getContainer().getDocument(0).getField("name").getValue());
        index.dispose();

        menu("Tools", "Current Operations");
        ToolResultView ops = tool();
        Document op = ops.getContainer().getDocument(0);
        assertEquals("db.$cmd.sys.inprog", op.getField("ns").getValue());
        ops.getDocsView().getDocsTreeView().getTreeViewer().setSelection(new StructuredSelection(op));
        Menu menu = ops.getDocsView().getDocsTreeView().getTreeViewer().getControl().getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        MenuItem kill = Arrays.stream(menu.getItems()).filter(i -> i.getText().equals("Kill Operation")).findFirst().get();
        int dialogs = seen.size();
        kill.notifyListeners(SWT.Selection, new Event());
        // The kill is followed by a fresh list of operations, and no error.
        waitFor(() -> ops.getContainer().size() > 0 && ops.getContainer().getDocument(0) != op);
        assertEquals(seen.toString(), dialogs, seen.size());
        ops.dispose();
    }
}
