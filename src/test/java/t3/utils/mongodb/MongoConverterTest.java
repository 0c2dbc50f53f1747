/*
 * Exercises MongoConverter in four ways. It converts a BSON object into a Document field tree and
 * back, then checks paths, parents and renumbering inside arrays. It checks the display strings
 * and type conversions the grid uses, and it walks and removes dotted paths in raw database
 * objects.
 */
package t3.utils.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.ObjectId;
import org.junit.Test;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import t3.utils.MongoUtils;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

public class MongoConverterTest {
    /**
     * Instance methods handle value conversion, while tree conversion and path walking go through
     * static methods.
     */
    private final MongoConverter converter = new MongoConverter();

    /**
     * Builds an embedded object as _id, an array mixing two objects and a string, and a nested
     * object. Each call returns new objects, so a test that changes one copy leaves the expected
     * value intact.
     */
    private static BasicDBObject sample() {
        BasicDBList list = new BasicDBList();
        list.add(new BasicDBObject("b", 1));
        list.add("x");
        list.add(new BasicDBObject("b", 2));
        return new BasicDBObject("_id", new BasicDBObject("k", 1)).append("a", list).append("o", new BasicDBObject("p", "q"));
    }

    @Test
    public void convertsBetweenBsonAndTheFieldTree() {
        Document doc = MongoConverter.convertToDocument(sample(), "doc");
        // Converting the tree back gives an object equal to a fresh sample.
        assertEquals(sample(), MongoConverter.convertToDBObject(doc));

        ArrayField array = (ArrayField) doc.getField("a");
        // Element 2 is the object {b: 2}, because the string "x" sits at index 1.
        Field b = ((ObjectField) array.getElement(2)).getField("b");
        assertEquals("a.2.b", b.getPathName());
        assertEquals(Arrays.asList("a", "2", "b"), b.getPathNameAsList());
        assertSame(doc, b.getDocRoot());
        // The same element is looked up here by its name "2", and it is the parent of b.
        assertSame(array.getElement("2"), b.getParent());
        assertTrue(array.getElement(1).isArrayElement());
        // The array sits directly in the document, so it counts as top-level, while b, two levels
        // down, does not.
        assertTrue(array.isTopLevelField());
        assertFalse(b.isTopLevelField());
        assertEquals(FieldType.NUMBER_INT, b.getType());
        // An embedded _id comes back as a database object.
        assertEquals(new BasicDBObject("k", 1), doc.getRawIdValue(converter));
        // Any field, however deep, reaches the document's _id through its root.
        assertEquals(new BasicDBObject("k", 1), b.getRawDocIdValue(converter));
        // A document with no _id gives null.
        assertNull(MongoConverter.convertToDocument(new BasicDBObject("a", 1), "noid").getRawIdValue(converter));

        // Removing an element and renumbering gives the paths that the database then has.
        array.removeElement(0);
        // After the removal, "x" becomes element 0 and {b: 2} becomes element 1, so b's path
        // changes from a.2.b to a.1.b.
        array.renumerateElements();
        assertEquals("a.1.b", b.getPathName());
        assertEquals(2, array.getNumChildren());
        // The string that was at index 1 is now first in the converted array.
        assertEquals("x", ((List<?>) MongoConverter.convertToDBObject(doc).get("a")).get(0));
    }

    @Test
    public void convertsValuesForTheGrid() {
        Document doc = MongoConverter.convertToDocument(new BasicDBObject("s", "a\nb").append("d", 2.0).append("i", 5)
                .append("date", new Date(1493634030400L)).append("ts", new BSONTimestamp(60, 3))
                .append("uuid", new Binary((byte) 4, new byte[16])), "doc");
        // The newline is shown as a backslash and n, so the cell stays on one line.
        assertEquals("a\\nb", converter.convertToDisplayString(doc.getField("s")));
        assertEquals("2.0", converter.convertToDisplayString(doc.getField("d")));
        assertEquals("5", converter.convertToDisplayString(doc.getField("i")));
        assertEquals("2017-05-01T10:20:30.400Z", converter.convertToDisplayString(doc.getField("date")));
        // A timestamp of 60 seconds shows as 00:01:00 UTC, with its increment 3 after the '#'.
        assertEquals("1970-01-01T00:01:00.000Z (#3)", converter.convertToDisplayString(doc.getField("ts")));
        // A binary of subtype 4 with 16 zero bytes is shown as a UUID with a suffix, and
        // convertValueToString leaves the suffix out.
        assertEquals("00000000-0000-0000-0000-000000000000 (UUID)", converter.convertToDisplayString(doc.getField("uuid")));
        assertEquals("00000000-0000-0000-0000-000000000000", converter.convertValueToString(doc.getField("uuid").getValue()));

        List<FieldType> editable = Arrays.asList(converter.getEditableTypes());
        assertTrue(editable.contains(FieldType.STRING));
        assertFalse(editable.contains(FieldType.DOCUMENT));
        assertEquals(0L, converter.defaultFieldValue(FieldType.NUMBER_LONG));
        assertEquals(FieldType.OBJECT_ID, converter.getDatabaseObjectType(converter.defaultFieldValue(FieldType.OBJECT_ID)));
    }

    @Test
    public void convertsValuesToOtherTypes() {
        assertEquals("12", converter.convertToOtherType(FieldType.NUMBER_INT, 12, FieldType.STRING));
        assertEquals(12, converter.convertToOtherType(FieldType.STRING, "12", FieldType.NUMBER_INT));
        // Text with a decimal point converted to NUMBER gives a double.
        assertEquals(1.5, converter.convertToOtherType(FieldType.STRING, "1.5", FieldType.NUMBER));
        // A timestamp of real seconds is converted to milliseconds without overflowing an int.
        BSONTimestamp ts = new BSONTimestamp(1500000000, 1);
        // 1500000000 seconds times 1000 is 1.5e12 milliseconds, far above the int limit of
        // 2147483647.
        assertEquals(1500000000000L, converter.convertToOtherType(FieldType.TIMESTAMP, ts, FieldType.NUMBER_LONG));
        assertEquals(1.5e12, converter.convertToOtherType(FieldType.TIMESTAMP, ts, FieldType.NUMBER));
        assertEquals(new Date(1500000000000L), converter.convertToOtherType(FieldType.TIMESTAMP, ts, FieldType.DATE));
        // Converting a date back to a timestamp gives an increment of 0.
        assertEquals(new BSONTimestamp(1500000000, 0), converter.convertToOtherType(FieldType.DATE, new Date(1500000000000L), FieldType.TIMESTAMP));
        ObjectId id = new ObjectId();
        // The hex text of an ObjectId parses back to an equal id.
        assertEquals(id, converter.convertToOtherType(FieldType.STRING, id.toString(), FieldType.OBJECT_ID));
    }

    @Test
    public void walksDottedPaths() {
        BasicDBObject root = sample();
        assertEquals(new BasicDBObject("p", "q"), MongoConverter.walkDownMongoPath(root, Arrays.asList("o")));
        // The path ends on the plain value "q", not on an object, so the walk gives null.
        assertNull(MongoConverter.walkDownMongoPath(root, Arrays.asList("o", "p")));
        // The dotted path is followed down to its last key.
        assertTrue(MongoConverter.dbObjectContainsField(root, "o.p"));
        assertFalse(MongoConverter.dbObjectContainsField(root, "o.z"));
        assertEquals(2, MongoUtils.getEmbeddedField(root, "a.2.b"));
        // "x" is not an array index, so no value is found.
        assertNull(MongoUtils.getEmbeddedField(root, "a.x.b"));
        MongoUtils.removeEmbeddedField(root, "a.0.b");
        // Removing b leaves an empty object in its place, and the array keeps its element.
        assertEquals(new BasicDBObject(), ((BasicDBList) root.get("a")).get(0));
        MongoUtils.removeEmbeddedField(root, "o.p");
        assertEquals(new BasicDBObject(), (DBObject) root.get("o"));
    }
}
