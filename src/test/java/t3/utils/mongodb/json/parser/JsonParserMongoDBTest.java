/*
 * Tests JsonParserMongoDB, which reads mongo shell style and mongoexport style JSON into
 * BasicDBObject values. The tests cover the shell constructors for the BSON types and syntax
 * errors, reported as a JsonParseException with a one-based line and column. They also cover the
 * conversion of mongoexport $-wrappers, done only when the second parse argument is true, and
 * parseNextDocument, which reads documents one after another from a buffer and returns the offset
 * past each one.
 */
package t3.utils.mongodb.json.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.types.BSONTimestamp;
import org.bson.types.BasicBSONList;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;

import t3.utils.json.JsonParseException;

public class JsonParserMongoDBTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets a fresh parser.
     */
    private final JsonParserMongoDB parser = new JsonParserMongoDB();

    @Test
    public void parsesShellSyntaxWithEveryType() throws Exception {
        // Unquoted and single-quoted keys, an escaped quote, an empty key, both comment kinds,
        // function literals and bare MinKey/MaxKey are all accepted.
        BasicDBObject doc = parser.parse(
                "{ // a comment\n"
                + "  _id: ObjectId(\"5a0b1c2d3e4f506172839405\"), 'single': 'q\\'s',\n"
                + "  d: ISODate(\"2017-05-01T10:20:30.400Z\"), nd: new Date(1000),\n"
                + "  l: NumberLong(\"9007199254740993\"), i: NumberInt(7), n: 5, big: 3000000000, f: -1.5e2,\n"
                + "  b: BinData(4, \"AAEC\"), u: UUID(\"00112233445566778899aabbccddeeff\"),\n"
                + "  ts: Timestamp(1500000000, 3), ref: DBRef(\"coll\", 1, \"other\"), ref2: DBRef(\"c\", ObjectId(\"5a0b1c2d3e4f506172839405\")),\n"
                + "  r: /a\\/b/i, code: function(x) { return \"}\" + x; }, cws: CodeWScope(function(){return 1;}),\n"
                + "  s: Symbol(\"sym\"), min: MinKey, max: MaxKey, t: true, nil: null, \"\": \"empty key\", /* block */\n"
                + "  nested: { a: [1, { b: [] }, \"x\"] }\n"
                + "}");
        assertEquals(new ObjectId("5a0b1c2d3e4f506172839405"), doc.get("_id"));
        assertEquals("q's", doc.get("single"));
        assertEquals(new Date(1493634030400L), doc.get("d"));
        assertEquals(new Date(1000), doc.get("nd"));
        // NumberLong is read from its string, so 9007199254740993, which is 2^53 + 1 and has no
        // exact double, stays exact.
        assertEquals(9007199254740993L, doc.get("l"));
        assertEquals(7, doc.get("i"));
        // Integers that fit in an int come back as Integer, 3000000000 comes back as Long, and
        // -1.5e2 comes back as the Double -150.0.
        assertEquals(5, doc.get("n"));
        assertEquals(3000000000L, doc.get("big"));
        assertEquals(-150.0, doc.get("f"));
        Binary b = (Binary) doc.get("b");
        assertEquals(4, b.getType());
        assertArrayEquals(new byte[] {0, 1, 2}, b.getData());
        Binary u = (Binary) doc.get("u");
        // UUID() is stored as a subtype 3 Binary; the checks pin its first and last bytes.
        assertEquals(3, u.getType());
        assertEquals(0x00, u.getData()[0]);
        assertEquals((byte) 0xff, u.getData()[15]);
        assertEquals(new BSONTimestamp(1500000000, 3), doc.get("ts"));
        DBRef ref = (DBRef) doc.get("ref");
        assertEquals("coll", ref.getRef());
        // DBRef takes a collection, an id and an optional database; without the database,
        // hasCustomDatabase is false.
        assertEquals(1, ref.getId());
        assertEquals("other", ref.getCustomDatabaseName());
        assertEquals(false, ((DBRef) doc.get("ref2")).hasCustomDatabase());
        Pattern r = (Pattern) doc.get("r");
        // The escaped slash stays in the pattern, and the i flag makes matching case-insensitive,
        // so "A/B" matches.
        assertTrue(r.matcher("A/B").matches());
        // The quoted closing brace in the body must not end the function, so string contents are
        // skipped when the parser looks for its end.
        assertEquals("function(x) { return \"}\" + x; }", ((Code) doc.get("code")).getCode());
        CodeWScope cws = (CodeWScope) doc.get("cws");
        assertEquals("function(){return 1;}", cws.getCode());
        // CodeWScope given only a function gets an empty scope.
        assertTrue(cws.getScope().keySet().isEmpty());
        assertEquals(new Symbol("sym"), doc.get("s"));
        assertTrue(doc.get("min") instanceof MinKey);
        assertTrue(doc.get("max") instanceof MaxKey);
        assertEquals(true, doc.get("t"));
        // null keeps its key, with a null value, rather than being dropped.
        assertTrue(doc.containsField("nil"));
        assertNull(doc.get("nil"));
        assertEquals("empty key", doc.get(""));
        BasicBSONList a = (BasicBSONList) ((BSONObject) doc.get("nested")).get("a");
        assertEquals(1, a.get(0));
        assertTrue(((BSONObject) a.get(1)).get("b") instanceof BasicBSONList);
        assertEquals("x", a.get(2));
    }

    @Test
    public void reportsSyntaxErrorsWithLineAndColumn() {
        assertError("{\n  a: 1,\n  b: ObjectId(\"nothex\")\n}", 3, 15);
        // Text after a complete document is an error at that text, here the x in column 10.
        assertError("{ a: 1 } x", 1, 10);
        // The error is at the brace in column 12, which arrives while the array is still open.
        assertError("{ a: [1, 2 }", 1, 12);
        // A missing value is reported at the brace that follows the colon, in column 6.
        assertError("{ a: }", 1, 6);
        // Input that ends early is reported one column past the last character: six characters
        // give column 7.
        assertError("{ a: 1", 1, 7);
        // Text that does not start with a document is refused, not read as an empty one.
        assertError("5", 1, 1);
        assertError("x{}", 1, 1);
    }

    /**
     * The parser's message is put in front of each assertion message, so a wrong position shows
     * what was reported.
     */
    private void assertError(String json, int line, int column) {
        try {
            parser.parse(json);
            fail("no error for " + json);
        } catch (JsonParseException ex) {
            assertEquals(json + ": " + ex.getMessage(), line, ex.getLine());
            assertEquals(json + ": " + ex.getMessage(), column, ex.getColumn());
        }
    }

    @Test
    public void convertsMongoexportWrappers() throws Exception {
        // With the flag set, $oid, $date (as a string or as milliseconds), $numberLong,
        // $timestamp, $binary with a hex $type, $regex with $options, $ref/$id/$db and $minKey
        // become BSON values, also inside arrays.
        BasicDBObject doc = parser.parse("{\"_id\": {\"$oid\": \"5a0b1c2d3e4f506172839405\"},"
                + " \"d\": {\"$date\": \"2017-05-01T10:20:30.400Z\"}, \"d2\": {\"$date\": 1493634030400},"
                + " \"l\": {\"$numberLong\": \"12\"}, \"ts\": {\"$timestamp\": {\"t\": 5, \"i\": 6}},"
                + " \"b\": {\"$binary\": \"AAEC\", \"$type\": \"05\"}, \"r\": {\"$regex\": \"^a\", \"$options\": \"i\"},"
                + " \"ref\": {\"$ref\": \"c\", \"$id\": 2, \"$db\": \"x\"}, \"k\": {\"$minKey\": 1},"
                + " \"arr\": [{\"$oid\": \"5a0b1c2d3e4f506172839405\"}]}", true);
        assertEquals(new ObjectId("5a0b1c2d3e4f506172839405"), doc.get("_id"));
        assertEquals(new Date(1493634030400L), doc.get("d"));
        assertEquals(new Date(1493634030400L), doc.get("d2"));
        // $numberLong gives a Long even for a value as small as 12.
        assertEquals(12L, doc.get("l"));
        assertEquals(new BSONTimestamp(5, 6), doc.get("ts"));
        assertEquals(5, ((Binary) doc.get("b")).getType());
        assertEquals("^a", ((Pattern) doc.get("r")).pattern());
        assertEquals("x", ((DBRef) doc.get("ref")).getCustomDatabaseName());
        assertTrue(doc.get("k") instanceof MinKey);
        assertEquals(new ObjectId("5a0b1c2d3e4f506172839405"), ((BasicBSONList) doc.get("arr")).get(0));
        // Without the flag the wrappers stay plain objects.
        assertTrue(parser.parse("{\"_id\": {\"$oid\": \"5a0b1c2d3e4f506172839405\"}}").get("_id") instanceof BSONObject);
    }

    @Test
    public void readsDocumentsOneAfterAnother() throws Exception {
        String buffer = "{a: 1}\n{b: \"x\\ny\"}\n  {c: [1]}";
        BasicDBObject out = new BasicDBObject();
        // Each call replaces the contents of out and returns the offset just past the document it
        // read, which is where the next call starts; after the third call the offset equals the
        // buffer length.
        int next = parser.parseNextDocument(buffer, out, 0, true);
        assertEquals(new BasicDBObject("a", 1), out);
        next = parser.parseNextDocument(buffer, out, next, true);
        assertEquals(new BasicDBObject("b", "x\ny"), out);
        next = parser.parseNextDocument(buffer, out, next, true);
        assertEquals(1, ((BasicBSONList) out.get("c")).get(0));
        assertEquals(buffer.length(), next);
        // A document cut off by the end of the buffer gives -1, so the caller can read more text.
        assertEquals(-1, parser.parseNextDocument("{a: 1} {b: [1, ", out, 6, true));
        // A syntax error before the end is still thrown.
        try {
            parser.parseNextDocument("{a: 1} {b: ]} {c: 1}", out, 6, true);
            fail();
        } catch (JsonParseException ex) {
            // 11 is the zero-based index of the stray bracket counted from the start of the
            // buffer, not from offset 6.
            assertEquals(11, ex.getErrPos());
        }
    }
}
