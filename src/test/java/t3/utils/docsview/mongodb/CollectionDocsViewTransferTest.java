package t3.utils.docsview.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import t3.utils.document.Document;

/**
 * Exports, imports and validates documents from the collection tab's popup menu, as a user does.
 */
public class CollectionDocsViewTransferTest extends CollectionTabDriver {
    private static DBCollection people;
    private static DBCollection copy;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /** The path the file dialog answers. */
    private String file;

    @Before
    public void openView() {
        people = client.getDB("db").getCollection("people");
        copy = client.getDB("db").getCollection("copy");
        people.drop();
        copy.drop();
        people.insert(Arrays.<DBObject>asList(
                new BasicDBObject("_id", 1).append("name", "ann").append("age", 30).append("address", new BasicDBObject("city", "Oslo")),
                new BasicDBObject("_id", 2).append("name", "bob").append("age", 40).append("born", new Date(0)),
                new BasicDBObject("_id", 3).append("name", "cid").append("age", 50)));
        view = app.openTab("people", parent -> new CollectionDocsView(parent, app, connection(), "db", "people") {
            @Override
            protected String askFile(String title, int style) {
                return file;
            }
        });
        waitFor(() -> view.getContainer().size() == 3);
        answerDialogs();
    }

    @After
    public void closeView() {
        view.dispose();
    }

    private Document doc(int id) {
        return view.getContainer().getDocuments().stream().filter(d -> d.getIdField().getValue().equals(id)).findFirst().get();
    }

    private void write(String name, String text) throws Exception {
        file = new File(folder.getRoot(), name).getPath();
        Files.write(new File(file).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Waits for a summary or error dialog with the text, which the dialog answerer reads and
     * closes; what was seen up to it is then forgotten.
     */
    private void waitForMessage(String text) {
        waitFor(() -> seen.stream().anyMatch(s -> s.contains(text)));
        while (!seen.remove(0).contains(text)) {
        }
    }

    private static String clipboard() {
        Clipboard clipboard = new Clipboard(display);
        String text = (String) clipboard.getContents(TextTransfer.getInstance());
        clipboard.dispose();
        return text;
    }

    private void exportToFile(String menuItem, Object options) {
        file = new File(folder.getRoot(), "export").getPath();
        menu("Export", menuItem);
        answer(options);
    }

    @Test
    public void exportsTheQueryResultToJsonAndCsvFiles() throws Exception {
        view.txtQuery.setText("{age: {$gte: 40}}");
        exportToFile("Query Result to File…", options("JSON (mongo shell)"));
        waitForMessage("2 document(s) exported.");
        assertTrue(read(), read().contains("\"age\" : NumberInt(40), \n    \"born\" : ISODate(\"1970-01-01T00:00:00.000Z\")\n}\n{ \n"));
        exportToFile("Query Result to File…", options("JSON (mongoexport)"));
        waitForMessage("2 document(s) exported.");
        assertEquals("{ \"_id\" : 2, \"name\" : \"bob\", \"age\" : 40, \"born\" : { \"$date\" : \"1970-01-01T00:00:00.000Z\" } }\n"
                + "{ \"_id\" : 3, \"name\" : \"cid\", \"age\" : 50 }\n", read());
        exportToFile("Query Result to File…", options("JSON (multi-line)"));
        waitForMessage("2 document(s) exported.");
        assertTrue(read(), read().contains("\"age\" : 40, \n    \"born\" : ISODate(\"1970-01-01T00:00:00.000Z\")\n}\n{ \n"));

        // An embedded document becomes a JSON cell, with a warning.
        view.txtQuery.setText("");
        exportToFile("Query Result to File…", options("CSV", "Fields (comma separated):=name,address,age", "Separator:=:", "Quote (empty for none):='"));
        waitForMessage("were found to contain embedded documents:\n\naddress");
        waitForMessage("3 document(s) exported.");
        assertEquals("name:address:age\nann:'{ \"city\" : \"Oslo\" }':30\nbob::40\ncid::50\n", read());
    }

    @Test
    public void exportsTheSelectedDocumentsToFiles() throws Exception {
        select(doc(1).getField("name"), doc(3).getField("age"));
        exportToFile("Selected Documents to File…", options("JSON (mongoexport)"));
        waitForMessage("2 document(s) exported.");
        assertEquals("{ \"_id\" : 1, \"name\" : \"ann\", \"age\" : 30, \"address\" : { \"city\" : \"Oslo\" } }\n"
                + "{ \"_id\" : 3, \"name\" : \"cid\", \"age\" : 50 }\n", read());
        exportToFile("Selected Documents to File…", options("CSV", "Fields (comma separated):=name,age", "Column headers=false"));
        waitForMessage("2 document(s) exported.");
        assertEquals("ann,30\ncid,50\n", read());
    }

    @Test
    public void exportsToTheClipboard() {
        view.txtQuery.setText("{_id: 3}");
        menu("Export", "Query Result to Clipboard…");
        answer(options("JSON (mongoexport)"));
        waitForMessage("1 document(s) exported.");
        assertEquals("{ \"_id\" : 3, \"name\" : \"cid\", \"age\" : 50 }\n", clipboard());
        view.txtQuery.setText("{_id: 1}");
        menu("Export", "Query Result to Clipboard…");
        answer(options("CSV", "Fields (comma separated):=name,address"));
        waitForMessage("1 document(s) exported.");
        assertEquals("name,address\nann,\"{ \"\"city\"\" : \"\"Oslo\"\" }\"\n", clipboard());

        select(doc(2));
        menu("Export", "Selected Documents to Clipboard…");
        answer(options("JSON (mongo shell)"));
        waitForMessage("1 document(s) exported.");
        assertTrue(clipboard(), clipboard().contains("\"_id\" : NumberInt(2)"));
        menu("Export", "Selected Documents to Clipboard…");
        answer(options("CSV", "Fields (comma separated):=name", "Column headers=false"));
        waitForMessage("1 document(s) exported.");
        assertEquals("bob\n", clipboard());
    }

    @Test
    public void copiesDocumentsIntoAnotherCollectionInEachMode() {
        copy.insert(new BasicDBObject("_id", 1).append("name", "old"));
        menu("Export", "Query Result to Collection…");
        answer("db.copy|OK", options("Skip the document"));
        waitForMessage("2 document(s) exported, 1 skipped.");
        assertEquals("old", copy.findOne(1).get("name"));

        view.txtQuery.setText("{_id: 1}");
        menu("Export", "Query Result to Collection…");
        answer("db.copy|OK", options("Overwrite the existing document"));
        waitForMessage("1 document(s) exported.");
        assertEquals("ann", copy.findOne(1).get("name"));

        menu("Export", "Query Result to Collection…");
        answer("db.copy|OK", options("Abort"));
        waitForMessage("The target collection already contains object with _id:\n1");

        view.txtQuery.setText("");
        menu("Export", "Query Result to Collection…");
        answer("db.copy|OK", options("Insert every document with a new _id"));
        waitForMessage("3 document(s) exported.");
        assertEquals(6, copy.count());

        menu("Export", "Query Result to Collection…");
        answer("db.copy|OK", options("Drop the target collection first"));
        waitForMessage("3 document(s) exported.");
        assertEquals(3, copy.count());

        copy.remove(new BasicDBObject("_id", 2));
        select(doc(1), doc(2).getField("name"));
        menu("Export", "Selected Documents to Collection…");
        answer("copy|OK", options("Skip the document"));
        waitForMessage("1 document(s) exported, 1 skipped.");
        assertEquals("bob", copy.findOne(2).get("name"));
    }

    @Test
    public void importsJsonFilesTheClipboardAndCollections() throws Exception {
        write("shell.json", "{_id: 1, name: \"ann2\"}\n{_id: 10, d: ISODate(\"2020-01-02T03:04:05Z\"), n: NumberLong(5)}\n");
        menu("Import", "JSON File…");
        answer(options("Overwrite the existing document"));
        waitForMessage("2 documents imported.");
        assertEquals("ann2", people.findOne(1).get("name"));
        assertEquals(5L, people.findOne(10).get("n"));
        assertTrue(people.findOne(10).get("d") instanceof Date);

        write("mongoexport.json", "{\"_id\": 11, \"d\": {\"$date\": \"2020-01-02T03:04:05.000Z\"}, \"n\": {\"$numberLong\": \"5\"}}");
        menu("Import", "JSON File…");
        answer(options("Abort"));
        waitForMessage("1 documents imported.");
        assertEquals(people.findOne(10).get("d"), people.findOne(11).get("d"));
        assertEquals(5L, people.findOne(11).get("n"));

        write("array.json", "[\n  {\"_id\": 12},\n  {\"_id\": 13}\n]\n");
        menu("Import", "JSON File…");
        answer(options("Abort"));
        waitForMessage("2 documents imported.");
        assertEquals(7, people.count());

        // Documents copied from the view come separated by commas; they are added to the view.
        Clipboard clipboard = new Clipboard(display);
        clipboard.setContents(new Object[] { "{_id: 14, name: 'eve'},\n{_id: 2, name: 'x'}" }, new Transfer[] { TextTransfer.getInstance() });
        clipboard.dispose();
        menu("Import", "JSON from Clipboard…");
        answer(options("Skip the document"));
        waitForMessage("1 documents imported, 1 skipped.");
        waitFor(() -> view.getContainer().getDocuments().stream().anyMatch(d -> d.getIdField().getValue().equals(14)));
        assertEquals("bob", people.findOne(2).get("name"));

        DBCollection other = client.getDB("db2").getCollection("other");
        other.drop();
        other.insert(new BasicDBObject("_id", 100), new BasicDBObject("_id", 101));
        menu("Import", "Collection…");
        answer("db2.other|OK", options("Drop the target collection first"));
        waitForMessage("2 documents imported.");
        assertEquals(2, people.count());
        waitFor(() -> view.getContainer().size() == 2);
    }

    @Test
    public void validatesJsonFilesAndText() throws Exception {
        write("valid.json", "[{a: 1}, {b: 2},\n{c: 3}]");
        menu("Import", "Validate JSON File…");
        waitForMessage("3 documents validated");
        write("invalid.json", "{a: 1}\n{b: ]}\n");
        menu("Import", "Validate JSON File…");
        waitForMessage("JSON parse error at position 11:\nUnexpected character ']'");

        menu("Import", "Validate JSON Text…");
        answer("{a: [1, 2]}|OK");
        waitForMessage("The document is valid JSON.");
        menu("Import", "Validate JSON Text…");
        answer("{a: 1,\n b: }|OK");
        waitForMessage("at position 11 (line 2, column 5)");
    }

    @Test
    public void cancelsARunningImport() throws Exception {
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < 30000; i++) {
            json.append("{_id: ").append(1000 + i).append(", text: \"some text to import\"}\n");
        }
        write("big.json", json.toString());
        menu("Import", "JSON File…");
        answer(options("Overwrite the existing document"));
        // Cancelled from the progress bar, once it shows the running import.
        waitFor(() -> people.count() > 10 && app.getBackgroundOperationController().getStatus().startsWith("Running"));
        app.getBackgroundOperationController().cancel();
        waitForMessage("Import cancelled");
        assertTrue(people.count() < 30003);
    }
}
