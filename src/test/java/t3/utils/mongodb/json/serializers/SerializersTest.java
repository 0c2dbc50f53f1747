/*
 * Checks the serializers from MongoConverter by round trip. A document with every BSON type is
 * converted to a Document, serialized in one ExportFormat, parsed back with JsonParserMongoDB, and
 * compared field by field. assertSameValues handles UUIDs, Patterns, DBRefs, Binaries,
 * MinKey/MaxKey and CodeWScope through their parts rather than equals. Each format is also checked
 * on its literal text: constructor syntax over several lines for the shell form, one-line
 * $-wrappers for mongoexport, and plain numbers for the simple multiline form.
 */
package t3.utils.mongodb.json.serializers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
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

import t3.utils.DBValueSerializer;
import t3.utils.document.Document;
import t3.utils.export.ExportFormat;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

public class SerializersTest {
    /**
     * Supplies the serializer for each format; the static convertToDocument builds the Document
     * they take.
     */
    private final MongoConverter converter = new MongoConverter();

    /**
     * Built fresh on each call, so a test can change its expected copy without changing what gets
     * serialized.
     */
    private static BasicDBObject everyType() {
        DBRef withDb = new DBRef(null, "refs", new ObjectId("5a0b1c2d3e4f506172839405"));
        // The custom database is set after construction, so the round trip must keep it, alongside
        // the plain ref below.
        withDb.setCustomDatabase("otherdb");
        BasicBSONList list = new BasicBSONList();
        list.addAll(Arrays.asList(1, "two", new BasicBSONObject("three", 3.5)));
        return new BasicDBObject("_id", new ObjectId("5a0b1c2d3e4f506172839405"))
                .append("s", "quote \" backslash \\ newline \n tab \t")
                .append("i", 42).append("l", 9007199254740993L).append("d", 2.5).append("b", true).append("n", null)
                .append("date", new Date(1493634030400L))
                .append("ts", new BSONTimestamp(1500000000, 7))
                .append("bin0", new Binary((byte) 0, new byte[] {1, 2, 3}))
                .append("bin4", new Binary((byte) 4, new byte[16]))
                .append("bin5", new Binary((byte) 5, new byte[16]))
                .append("legacyUuid", new UUID(0x0011223344556677L, 0x8899aabbccddeeffL))
                .append("re", Pattern.compile("^a.c$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE))
                .append("code", new Code("function() { return 1; }"))
                .append("cws", new CodeWScope("function() { return x; }", new BasicBSONObject("x", 1)))
                .append("sym", new Symbol("sym"))
                .append("min", new MinKey()).append("max", new MaxKey())
                .append("ref", new DBRef(null, "refs", 7)).append("refDb", withDb)
                .append("obj", new BasicBSONObject("a", new BasicBSONObject("b", list)));
    }

    private BasicDBObject roundTrip(ExportFormat format, boolean isMongoexport) throws Exception {
        // Fails if the serialized text contains "cannot serialize", then parses it back with the
        // given mongoexport flag.
        Document document = MongoConverter.convertToDocument(everyType(), "doc");
        DBValueSerializer.Result result = converter.getSerializer(format).serialize(document);
        assertFalse(result.text, result.text.contains("cannot serialize"));
        return new JsonParserMongoDB().parse(result.text, isMongoexport);
    }

    private static void assertSameValues(BSONObject expected, BSONObject actual) {
        // Comparing key sets first makes a missing or extra field fail before any value is
        // checked.
        assertEquals(expected.keySet(), actual.keySet());
        for (String key : expected.keySet()) {
            Object e = expected.get(key), a = actual.get(key);
            // Branches on the expected value's type and casts the actual value to match, so a
            // value that comes back with the wrong type fails with ClassCastException.
            if (e instanceof UUID) {
                // The driver reads subtype 3 as a UUID and writes it back in the legacy byte order.
                assertEquals(key, 3, ((Binary) a).getType());
                assertEquals(key, "77665544-3322-1100-FFEE-DDCCBBAA9988",
                        new t3.utils.mongodb.UUIDFormatter().toString(((Binary) a).getData()));
            } else if (e instanceof Pattern) {
                // java.util.regex.Pattern does not override equals, so the pattern text and the
                // flags are compared instead.
                assertEquals(key, ((Pattern) e).pattern(), ((Pattern) a).pattern());
                assertEquals(key, ((Pattern) e).flags(), ((Pattern) a).flags());
            } else if (e instanceof DBRef) {
                DBRef er = (DBRef) e, ar = (DBRef) a;
                assertEquals(key, er.getRef(), ar.getRef());
                assertEquals(key, er.getId(), ar.getId());
                assertEquals(key, er.getCustomDatabaseName(), ar.getCustomDatabaseName());
            } else if (e instanceof Binary) {
                assertEquals(key, ((Binary) e).getType(), ((Binary) a).getType());
                assertTrue(key, Arrays.equals(((Binary) e).getData(), ((Binary) a).getData()));
            } else if (e instanceof MinKey || e instanceof MaxKey) {
                // For MinKey and MaxKey only the class is compared.
                assertEquals(key, e.getClass(), a.getClass());
            } else if (e instanceof CodeWScope) {
                assertEquals(key, ((CodeWScope) e).getCode(), ((CodeWScope) a).getCode());
                // The scope is compared by equals on the two BSON objects.
                assertEquals(key, ((CodeWScope) e).getScope(), ((CodeWScope) a).getScope());
            } else {
                assertEquals(key, e, a);
            }
        }
    }

    @Test
    public void shellFormParsesBackToEqualValues() throws Exception {
        String text = converter.getJsonSerializer().serialize(MongoConverter.convertToDocument(everyType(), "doc")).text;
        assertTrue(text, text.contains("ObjectId(\"5a0b1c2d3e4f506172839405\")"));
        assertTrue(text, text.contains("ISODate(\"2017-05-01T10:20:30.400Z\")"));
        // The shell form may write NumberLong with or without quotes around the digits.
        assertTrue(text, text.contains("NumberLong(\"9007199254740993\")") || text.contains("NumberLong(9007199254740993)"));
        // The shell form spans several lines.
        assertTrue(text, text.contains("\n"));
        assertSameValues(everyType(), roundTrip(ExportFormat.JSON_MONGO_SHELL, false));
    }

    @Test
    public void mongoexportFormParsesBackToEqualValues() throws Exception {
        String text = converter.getSerializer(ExportFormat.JSON_MONGOEXPORT).serialize(MongoConverter.convertToDocument(everyType(), "doc")).text;
        // The mongoexport form writes wrappers such as $oid on a single line.
        assertTrue(text, text.contains("{ \"$oid\" : \"5a0b1c2d3e4f506172839405\" }"));
        assertTrue(text, text.contains("\"$date\""));
        assertFalse(text, text.contains("\n"));
        // The mongoexport form has no Code or Symbol type: both come back as strings.
        BasicDBObject expected = everyType();
        expected.put("code", "function() { return 1; }");
        expected.put("sym", "sym");
        assertSameValues(expected, roundTrip(ExportFormat.JSON_MONGOEXPORT, true));
    }

    @Test
    public void simpleMultilineFormWritesPlainNumbers() throws Exception {
        // The simple form writes ints and longs alike as plain numbers, so the long 7 is compared
        // back against an int 7 and the nested object against a BasicBSONObject.
        String text = converter.getSerializer(ExportFormat.JSON_SIMPLE_MULTILINE).serialize(
                MongoConverter.convertToDocument(new BasicDBObject("i", 42).append("l", 7L).append("o", new BasicDBObject("a", "x")), "doc")).text;
        assertTrue(text, text.contains("\"i\" : 42"));
        assertTrue(text, text.contains("\"l\" : 7"));
        assertEquals(new BasicDBObject("i", 42).append("l", 7).append("o", new BasicBSONObject("a", "x")), new JsonParserMongoDB().parse(text));
    }
}
