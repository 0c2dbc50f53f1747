/*
 * Translates between MongoDB driver values (BSON objects, lists and scalar types) and the
 * application's Field/Document tree, and turns those values into display or copy text. Reading
 * goes through convertToDocument or convertDBValueToFieldValue, which classify each value with
 * _getDatabaseObjectType and fill the tree breadth-first through a deque passed to readDocument
 * and readArray. Writing goes back through convertToBSONObject in the same queued way. Display
 * text comes from convertToDisplayString and convertValueToString, whose dates pass through
 * convertDateTimeToString; that method depends on the application's date settings and on a static
 * formatter that resetTimezone replaces for every instance. convertToOtherType maps a value
 * between field types and returns null when a pair is unsupported or parsing fails.
 */
package t3.utils.mongodb;

import com.google.common.io.BaseEncoding;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DBRef;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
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
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.pmw.tinylog.Logger;

import t3.utils.DBValueConverter;
import t3.utils.DBValueSerializer;
import t3.utils.SerializationOption;
import t3.utils.Tuple;
import t3.utils.datetime.Formatters;
import t3.utils.document.ArrayField;
import t3.utils.document.BinaryTypeId;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.ExportFormat;
import t3.utils.json.JSONEscapers;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.mongodb.json.serializers.MongoShellJSONSerializer;
import t3.utils.mongodb.json.serializers.MongoSimpleMultilineJSONSerializer;
import t3.utils.mongodb.json.serializers.MongoexportJSONSerializer;
import t3.utils.properties.AppProperties;
import t3.utils.properties.DateDisplayFormat;

/**
 * Provides business-specific DBValueConverter for working with MongoDB
 * Responsible for supporting serilalization of Document from MongoDB to JSON
 * string
 */
public final class MongoConverter implements DBValueConverter {

    // Allow to reset defaultDateFormatter when timezone is changed
    // @todo possible race condition if/when multiple tabs can work with DB values.
    // Client should be responsible for synchronization.
    private static DateTimeFormatter defaultDateFormatter = Formatters.getDefaultFormatter(AppProperties.INSTANCE.getDateDisplayTimeZone());
    /**
     * These ISO formatters are fixed at class load and do not depend on the configured zone;
     * convertDateTimeToString picks between them by whether the display zone is exactly "UTC".
     */
    private static final DateTimeFormatter dateFormatterIsoUTC = Formatters.getIsoUTCFormatter();
    private static final DateTimeFormatter dateFormatterIsoOffset = Formatters.getIsoWithOffsetFormatter();

    /**
     * Each serializer is given this instance, so every MongoConverter builds and owns its own
     * three serializers.
     */
    private final DBValueSerializer mongoShellSerializer = new MongoShellJSONSerializer(this);
    private final DBValueSerializer mongoexportSerializer = new MongoexportJSONSerializer(this);
    private final DBValueSerializer mongoSimpleMultilineSerializer = new MongoSimpleMultilineJSONSerializer(this);

    /**
     * Sorted array of the types that _isEditable accepts for an unnamed field; the static block
     * below fills it once and all instances share it.
     */
    private static FieldType[] editableTypes = null;

    // Precompute the sorted list of editable types
    static {
        // _isEditable is called with a null name, so the "_id" rule never applies here and the
        // list depends only on type; sorting by toString gives alphabetical order of the enum's
        // string form, not declaration order.
        List<FieldType> list = new ArrayList<>(50);
        for (FieldType type : FieldType.values()) {
            if (_isEditable(null, type)) {
                list.add(type);
            }
        }
        editableTypes = list.toArray(new FieldType[0]);
        Arrays.sort(editableTypes, new Comparator<FieldType>() {
            @Override
            public int compare(FieldType o1, FieldType o2) {
                return o1.toString().compareTo(o2.toString());
            }
        });
    }

    /**
     * Replaces the shared default formatter for all instances; it only changes output when the
     * date display format is not ISO, because the ISO formatters are separate fields.
     */
    public static void resetTimezone(String timeZoneId)
    {
        defaultDateFormatter = Formatters.getDefaultFormatter(timeZoneId);
    }

    @Override
    public DBValueSerializer getJsonSerializer() {
        return mongoShellSerializer;
    }

    /**
     * Any format other than the three listed falls back to the mongo shell serializer, the same
     * one getJsonSerializer returns.
     */
    public DBValueSerializer getSerializer(ExportFormat format) {
        switch (format) {
            case JSON_MONGO_SHELL:
                return mongoShellSerializer;
            case JSON_MONGOEXPORT:
                return mongoexportSerializer;
            case JSON_SIMPLE_MULTILINE:
                return mongoSimpleMultilineSerializer;
            default:
                return mongoShellSerializer;
        }
    }

    public FieldType getDatabaseObjectType(Object value) {
        return _getDatabaseObjectType(value);
    }

    /**
     * Calculates data type of field value
     * @param value single value to be evaluated
     * @return  data type for value or UNKNOWN if type of value is not identified
     */
    private static FieldType _getDatabaseObjectType(Object value) {
        // UNKNOWN stays as the result for any class not matched below.
        FieldType type = FieldType.UNKNOWN;
        // @todo most frequent types should be checked first (profile!)
        if (value == null) {
            type = FieldType.NULL;
        }
        else if (value instanceof String) {
            type = FieldType.STRING;
        }
        else if (value instanceof BasicBSONObject) {
            // The driver's BasicDBObject and BasicDBList extend these BSON classes, so driver
            // documents and lists are classed as OBJECT and ARRAY too.
            type = FieldType.OBJECT;
        }
        else if (value instanceof BasicBSONList) {
            type = FieldType.ARRAY;
        }
        // Number subtypes check
        else if (value instanceof Double) {
            // Only Double counts as NUMBER; other Number subclasses such as Float or Short match
            // none of the branches and end as UNKNOWN.
            type = FieldType.NUMBER;
        }
        else if (value instanceof Integer) {
            type = FieldType.NUMBER_INT;
        }
        else if (value instanceof Long) {
            type = FieldType.NUMBER_LONG;
        }
        else if (value instanceof ObjectId) {
            type = FieldType.OBJECT_ID;
        }
        else if (value instanceof Boolean) {
            type = FieldType.BOOLEAN;
        }
        else if (value instanceof Date) {
            type = FieldType.DATE;
        }
        else if (value instanceof BSONTimestamp) {
            type = FieldType.TIMESTAMP;
        }
        else if (value instanceof Binary
                || value instanceof byte[]
                || value instanceof UUID) {
            // Plain byte arrays and UUID objects are classed as BINARY along with Binary;
            // convertValueToString renders a byte[] as subtype 0, while a UUID falls through to
            // its toString there.
            type = FieldType.BINARY;
        }
        else if (value instanceof CodeWScope) {
            // CodeWScope extends Code in the BSON library, so this check must stay before the Code
            // check or scoped code would be classed as CODE.
            type = FieldType.CODE_WITH_SCOPE;
        }
        else if (value instanceof Code) {
            type = FieldType.CODE;
        }
        else if (value instanceof Pattern) {
            type = FieldType.REGEX;
        }
        else if (value instanceof MinKey) {
            type = FieldType.MIN_KEY;
        }
        else if (value instanceof MaxKey) {
            type = FieldType.MAX_KEY;
        }
        else if (value instanceof Symbol) {
            type = FieldType.SYMBOL;
        }
        else if (value instanceof DBRef) {
            type = FieldType.DBREF;
        }

        return type;
    }

    /**
     * Creates default value of specified type
     */
    @Override
    public Object defaultFieldValue(FieldType type) {
        // Each call builds a fresh value: OBJECT_ID gets a newly generated id and DATE the current
        // time. Types not listed, such as UNKNOWN or DOCUMENT, reach the final return null just
        // like NULL.
        switch (type) {
            case ARRAY:
                return new BasicBSONList();
            case OBJECT:
                return new BasicBSONObject();
            case STRING:
                return "";
            case NUMBER:
                return 0.0;
            case NUMBER_INT:
                return 0;
            case NUMBER_LONG:
                return 0L;
            case OBJECT_ID:
                return new ObjectId();
            case BOOLEAN:
                return false;
            case DATE:
                return new Date();
            case TIMESTAMP:
                return new BSONTimestamp();
            case DBREF:
                // The reference starts with a null database, an empty collection name and a new
                // id.
                return new DBRef(null, "", new ObjectId());
            case REGEX:
                return Pattern.compile("");
            case CODE:
                return new Code("");
            case CODE_WITH_SCOPE:
                return new CodeWScope("", new BasicBSONObject());
            case SYMBOL:
                return new Symbol("");
            case BINARY:
                return new Binary(new byte[0]);
            case MIN_KEY:
                return new org.bson.types.MinKey();
            case MAX_KEY:
                return new org.bson.types.MaxKey();
            case NULL:
                return null;
        }
        return null;
    }

    public boolean isEditable(String fieldName, FieldType type) {
        return _isEditable(fieldName, type);
    }

    private static boolean _isEditable(String fieldName, FieldType type) {
        // The name is tested before the type, so the "_id" field is never editable whatever its
        // type; a null name goes on to the type check.
        if("_id".equals(fieldName)) {
            return false;
        }

        // Containers and MinKey/MaxKey are read-only; any type not listed here, such as NULL or
        // UNKNOWN, reaches the final false.
        switch (type) {
            case ARRAY:
            case OBJECT:
                return false;

            case STRING:
            case NUMBER:
            case NUMBER_INT:
            case NUMBER_LONG:
            case OBJECT_ID:
            case CODE:                      // @todo check this - seems autoformatting of styles can affect value display
            case CODE_WITH_SCOPE:           // @todo check this - seems autoformatting of styles can affect value display
            case SYMBOL:
            case BINARY:
            case DBREF:
                // Single value - everything is editable
                return true;
            case BOOLEAN:
                return true;
            case DATE:
                return true;
            case TIMESTAMP:
                return true;
            case REGEX:
                return true;
            case MIN_KEY:
            case MAX_KEY:
                return false;
        }

        return false;
    }

    @Override
    public FieldType[] getEditableTypes() {
        // The static initializer has already set editableTypes, so this normally returns the
        // precomputed array; the branch rebuilds the same sorted list only if the field is null.
        // The returned array is the shared field itself, so writing into it changes it for every
        // instance.
        if(editableTypes == null) {
            //noinspection ConstantConditions
            List<FieldType> list = new ArrayList<>(50);
            for (FieldType type : FieldType.values()) {
                if (isEditable(null, type)) {
                    list.add(type);
                }
            }
            //noinspection ToArrayCallWithZeroLengthArrayArgument
            editableTypes = list.toArray(new FieldType[0]);
            Arrays.sort(editableTypes, new Comparator<FieldType>() {
                @Override
                public int compare(FieldType o1, FieldType o2) {
                    return o1.toString().compareTo(o2.toString());
                }
            });
        }
        return editableTypes;
    }

    /**
     * Builds a new set and leaves the input untouched; names with the "system." prefix are
     * dropped, e.g. {"users", "system.indexes"} gives {"users"}, while "systems" is kept because
     * the prefix includes the dot.
     */
    public static Set<String> removeSystemCollections(Set<String> collections){
        Set<String> result = new HashSet<String>();
        for (String collection : collections) {
            if(!isSystemCollection(collection)){
                result.add(collection);
            }
        }
        return result;
    }

    public static boolean isSystemCollection(String collectionName) {
        return collectionName.startsWith("system.");
    }

    /**
     * Returns standardized string representing field type
     */
    public String convertFieldTypeToDisplayString(Field field){
        // A null field or a null type yields an empty string instead of throwing.
        if(null != field && null != field.getType())
        {
            String typeAsString = field.getType().toString();
            // For BINARY with a value, appends the subtype description as "<type> - <desc>": a
            // Binary uses its own subtype byte, a plain byte[] is described as subtype 0, and any
            // other value, such as a UUID, gets "Unknown".
            if(field.getType().equals(FieldType.BINARY) && field.getValue() != null)
            {
                String subtypeAsString;
                if (field.getValue() instanceof Binary)
                {
                    Binary bin = (Binary)field.getValue();
                    subtypeAsString = BinaryTypeId.getShortDesc(bin.getType());
                }
                else if (field.getValue() instanceof byte[])
                {
                    // this is possible an inconsistency, we have some plain byte arrays in our database
                    subtypeAsString = BinaryTypeId.getShortDesc((byte)0);
                }
                else
                {
                    subtypeAsString = "Unknown";
                }
                typeAsString = String.format("%s - %s", typeAsString, subtypeAsString);
            }
            return typeAsString;
        }
        return "";
    }

    /**
     * Returns display representation of field value
     */
    @Override
    public String convertToDisplayString(Field field) {
        if(null == field) {
            return "";
        }
        Object value = field.getValue();
        // Only STRING, NUMBER, SYMBOL and the last group of types get special text; every other
        // type, and a STRING or NUMBER whose value has an unexpected class, falls through to
        // field.toString().
        switch (field.getType()){
            case STRING:
                if(value instanceof String){
                    return JSONEscapers.STRING_ESCAPER_DISPLAY.escape((String) value);
                }
                break;
            case NUMBER:
                if(value instanceof Double){
                    // Format number as is
                    Double d = (Double) value;
                    // NaN and the infinities are handled first because DecimalFormat would print
                    // its locale symbols for them, such as the ∞ sign, instead of these
                    // shell-style words.
                    if(d.isNaN()){
                        return "NaN";
                    }
                    if(d.doubleValue() == Double.POSITIVE_INFINITY) {
                        return "Infinity";
                    }
                    if(d.doubleValue() == Double.NEGATIVE_INFINITY) {
                        return "-Infinity";
                    }

                    // The "#." pattern has no grouping, English symbols give a dot separator
                    // whatever the default locale, and up to 340 fraction digits keeps every digit
                    // of the double; so 3.0 gives "3.0", 0.1 gives "0.1" and 1.0E20 gives
                    // "100000000000000000000.0" instead of scientific notation.
                    DecimalFormat decimalFormatter = new DecimalFormat("#.", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                    // Always show at least one fraction digit for double fields
                    decimalFormatter.setMaximumFractionDigits(340);
                    decimalFormatter.setMinimumFractionDigits(1);
                    return decimalFormatter.format(d.doubleValue());
                }
                break;
            case SYMBOL:
                // Unlike STRING, the value is cast without a check, so a SYMBOL field is expected
                // to hold a Symbol.
                return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(((Symbol)value).toString());
            // Display shortDesc in Value column for all date types
            case DATE:
            case TIMESTAMP:
            case REGEX:
            case CODE:
            case CODE_WITH_SCOPE:
            case BINARY:
            case DBREF:
            case MIN_KEY:
            case MAX_KEY:
                // These types share the single-line rendering of convertValueToString, with the
                // binary subtype description turned on.
                return convertValueToString(value, true);
        }
        return field.toString();
    }

    public String copyValue(Field field) {
        Object value = field.getValue();
        // Containers are copied as mongoexport-style JSON of the value alone, without the field
        // name.
        if(field instanceof ObjectField || field instanceof ArrayField){
            return getSerializer(ExportFormat.JSON_MONGOEXPORT).serialize(field, SerializationOption.FIELD_VALUE_ONLY).text;
        }
        // Display BinData types other than UUID (3, 4) and MD5 (5) as BinData(%s, %s)
        if(field.getType() == FieldType.BINARY)
        {
            // Subtypes 3 and 4 are copied as a UUID string and 5 as a hex string, without the
            // "(desc)" suffix that display adds.
            byte binaryFieldType = BinaryTypeId.getBinaryType(field);
            switch (binaryFieldType)
            {
                case 3:
                case 4:
                case 5:
                    return convertValueToString(value, false);
                default:
                    return getSerializer(ExportFormat.JSON_MONGO_SHELL).serialize(field, SerializationOption.FIELD_VALUE_ONLY).text;
            }
        }
        // Every other type goes to the one-argument overload of convertValueToString.
        return convertValueToString(value);
    }

    @Override
    public String convertValueToString(Object object, boolean addBinDataDescription) {
        // A null value gives the text "null", not an empty string.
        if(null == object)
            return "null";

        // Matching is on the exact class, not instanceof, so subclasses such as BasicDBObject fall
        // through to the final toString branch; the byte[] test is the only instanceof check.
        Class type = object.getClass();
        if(type.equals(Code.class)){
            // Carriage returns and line feeds are deleted so the code shows on one line;
            // "a;\r\nb;" becomes "a;b;".
            return ((Code)object).getCode().replace("\r", "").replace("\n", "");
        }
        else if(type.equals(CodeWScope.class)){
            return ((CodeWScope)object).getCode().replace("\r", "").replace("\n", "");
        }
        else if(type.equals(BSONTimestamp.class)){
            BSONTimestamp ts = (BSONTimestamp)object;

            // BSONTimestamp holds seconds, so it is widened to long before multiplying by 1000 to
            // keep large values from overflowing int; a timestamp of 1 second with increment 7
            // renders as the formatted date one second after the epoch followed by " (#7)".
            long millis = (long) ts.getTime() * 1000L;
            DateTime dateTime = Formatters.convertToTimeZone(millis, AppProperties.INSTANCE.getDateDisplayTimeZone());
            return String.format("%s (#%d)",
                    convertDateTimeToString(dateTime), ts.getInc());
        }
        else if(type.equals(DateTime.class)){
            return convertDateTimeToString((DateTime)object);
        }
        else if(type.equals(Date.class)){
            return convertDateToString((Date)object);
        }
        else if(type.equals(DBRef.class)){
            // Renders as "<id> @ <db>.<collection>": an Integer id 5 in collection "users" of
            // database "app" gives "5 @ app.users". A null id shows "<null>", no database drops
            // the "db." part, and an empty collection name shows "<unknown>".
            DBRef dbref = (DBRef)object;

            // The database name comes from the custom database when one is set, otherwise from the
            // attached DB if its name is non-empty; otherwise none is shown.
            String dbName = null;
            if(null != dbref)
            {
                if(dbref.hasCustomDatabase()) {
                    dbName = dbref.getCustomDatabaseName();
                } else if(null != dbref.getDB()
                        && null != dbref.getDB().getName()
                        && dbref.getDB().getName().length() > 0)
                    dbName = dbref.getDB().getName();
            }

            // Use short notation for DBRef with custom database, do not include empty
            return String.format("%s @ %s%s",
                    dbref.getId() == null ? "<null>" : convertValueToString(dbref.getId(), false),
                    dbName == null ? "" : dbName + ".",
                    (dbref.getRef() == null || dbref.getRef().length() == 0) ? "<unknown>" : dbref.getRef().toString());
        }
        else if(type.equals(MinKey.class)){
            return "MinKey";
        }
        else if(type.equals(MaxKey.class)){
            return "MaxKey";
        }
        else if(type.equals(Pattern.class)){
            // A Pattern is rendered as the shell serializer's JSON text for the value.
            return this.getJsonSerializer().serialize(object).text;
        }
        else if(type.equals(Binary.class) || object instanceof byte[])
        {
            byte[] data;
            byte binaryFieldType;
            if (type.equals(Binary.class))
            {
                Binary binary = (Binary) object;
                data = binary.getData();
                binaryFieldType = binary.getType();
            }
            else
            {
                // A plain byte array is treated as generic binary, subtype 0.
                data = (byte[])object;
                binaryFieldType = (byte) 0x00;
            }

            // Displays UUID representation for binary objects with UUID(3) and UUID(4) types,
            // MD5(5) as hex string and other types as their length
            String dataAsString = "";
            if(null == data)
            {
                dataAsString = "<null>";
            }
            else
            {
                switch (binaryFieldType)
                {
                    case 5:
                        // Guava's base16 encoding is uppercase, so bytes {0x0a, 0xff} give "0AFF".
                        dataAsString = BaseEncoding.base16().encode(data);
                        break;

                    case 3:
                        // Change the endianes of UUID(3) in order to properly show this value
                        byte[] convertedBytes = UUIDHelpers.convertBetweenLUUIDandUUID(data);
                        dataAsString = UUIDHelpers.toString(convertedBytes);
                        break;
                    case 4:
                        dataAsString = UUIDHelpers.toString(data);
                        break;

                    default:
                        // Other subtypes show only their size: a 16-byte subtype-0 value gives
                        // "byte[16]", or "byte[16] (<desc>)" when the description flag is set.
                        dataAsString = String.format("byte[%d]", data.length);
                }
            }

            if(addBinDataDescription)
            {
                String shortDescription = BinaryTypeId.getShortDesc(binaryFieldType);
                return String.format("%s (%s)", dataAsString, shortDescription);
            }
            else
                return dataAsString;
        }
        else {
            // Anything else, including strings, numbers, ObjectId, UUID and containers, uses its
            // own toString.
            return object.toString();
        }
    }

    /**
     * The Date is first moved into the configured display zone and then formatted like any
     * DateTime.
     */
    public String convertDateToString(Date date)
    {
        DateTime dateTime = Formatters.convertToTimeZone(date, AppProperties.INSTANCE.getDateDisplayTimeZone());
        return convertDateTimeToString(dateTime);
    }

    public String convertDateTimeToString(DateTime dateTime)
    {
        // The format and zone are read from AppProperties on every call, so a change shows on the
        // next value printed; only the exact zone id "UTC" selects the UTC formatter. The non-ISO
        // path uses the formatter set at class load or by the latest resetTimezone.
        if(AppProperties.INSTANCE.getDateDisplayFormat() == DateDisplayFormat.ISO)
        {
            // Display official ISODate (UTC)
            if (AppProperties.INSTANCE.getDateDisplayTimeZone().equals("UTC")) {
                return dateFormatterIsoUTC.print(dateTime);
            }
            // Display not official ISODate (With Offset)
            else {
                return dateFormatterIsoOffset.print(dateTime);
            }
        } else {
            // Default date&time formatter
            return defaultDateFormatter.print(dateTime);
        }
    }

    /**
     * Walks down given document along the specified path and returns field found at end of path as document or
     * return null if there was no such field along this path.
     * @param mongoDoc - document to walk down
     * @return returns subdoc at end of path or null if path is not valid for this document
     */
    static public BSONObject walkDownMongoPath(BSONObject mongoDoc, List<String> path) {
        // An empty path returns mongoDoc itself. A step fails when the key is missing or holds
        // null, or when its value is not a driver BasicDBObject or BasicDBList, so a plain
        // BasicBSONObject or a scalar anywhere on the path gives null.
        BSONObject currMongoField = mongoDoc;
        for (String fieldName : path) {
            // For a list, the path element is used as its key, which BasicBSONList reads as a
            // decimal index such as "0".
            Object nextMongoField = currMongoField.get(fieldName);
            if (nextMongoField == null) {
                return null;
            }
            if (!(nextMongoField instanceof BasicDBObject || nextMongoField instanceof BasicDBList)) {
                return null;
            }
            currMongoField = (BSONObject) nextMongoField;
        }
        return currMongoField;
    }

    /**
     * Checks if db object contains field specified by provided path
     *
     * @param dbObject - document or subdoc
     * @param fieldPath - dot-concatenated path in object
     * @return - true if field exists
     */
    public static boolean dbObjectContainsField(BSONObject dbObject, String fieldPath) {
        if (dbObject == null) return false;
        // The path is split on literal dots, so "a.b" means key b inside a, and a key that itself
        // contains a dot cannot be reached.
        String[] pathFields = fieldPath.split("\\.");
        BSONObject curr = dbObject;
        int i;
        for (i = 0; i < pathFields.length; i++) {
            String field = pathFields[i];
            // For {a:{b:5}}, "a.b" returns true because the scalar 5 is hit on the last element,
            // while "a.b.c" returns false because the scalar appears before the end; a key holding
            // an explicit null counts as absent.
            Object next = curr.get(field);
            if (next == null)
                return false;
            if (!(next instanceof BSONObject))
                return i == (pathFields.length - 1);
            curr = (BSONObject) next;
        }
        // Reached only when every element resolved to a nested object, so the path ends on a
        // subdocument and the result is true.
        return i >= pathFields.length;
    }

    public static Document convertToDocument(BSONObject dbDoc, String docName) {
        if (dbDoc == null) return null;
        // Breadth-first: each queued tuple pairs a raw BSON container with an empty tree node
        // already attached to its parent, and the node is filled when dequeued, so deep documents
        // need no recursion.
        Deque<Tuple<Object, Field>> fieldsQueue = new ArrayDeque<>();
        // The loop casts every node that is not an ArrayField to ObjectField, so the root Document
        // must be an ObjectField.
        Document document = new Document(docName, "_id");
        fieldsQueue.add(new Tuple<>(dbDoc, document));

        while (fieldsQueue.size() > 0) {
            Tuple<Object, Field> tuple = fieldsQueue.pollFirst();
            if (tuple.second instanceof ArrayField) {
                readArray((BasicBSONList) tuple.first, (ArrayField) tuple.second, fieldsQueue);
            } else {
                readDocument((BSONObject) tuple.first, (ObjectField) tuple.second, fieldsQueue);
            }
        }
        return document;
    }

    //Passing fieldsQueue as argument is required to add subobjects of readed dbObj to queue
    private static void readDocument(BSONObject dbObj, ObjectField document, Deque<Tuple<Object, Field>> fieldsQueue) {
        // Keys are read in the object's own iteration order, so children keep that order in the
        // node; nested containers get an empty node now and their contents later through the
        // queue.
        Set<String> fields = dbObj.keySet();

        for (String fieldNm : fields) {
            Object dbFieldValue = dbObj.get(fieldNm);
            FieldType type = _getDatabaseObjectType(dbFieldValue);

            Field fieldNode;
            if (type == FieldType.OBJECT) {
                fieldNode = new ObjectField(fieldNm);
                //Object has type BasicBSONObject here
                fieldsQueue.add(new Tuple<>(dbFieldValue, fieldNode));
            } else if (type == FieldType.ARRAY) {
                fieldNode = new ArrayField(fieldNm);
                //Object has type BasicBSONList here
                fieldsQueue.add(new Tuple<>(dbFieldValue, fieldNode));
            } else {
                fieldNode = new Field(fieldNm, type);
                fieldNode.setValue(dbFieldValue);
            }
            document.addField(fieldNode);
        }
    }

    //Passing fieldsQueue as argument is required to add subobjects of readed dbObj to queue
    private static void readArray(BasicBSONList dbArray, ArrayField arrayNode, Deque<Tuple<Object, Field>> fieldsQueue) {
        // Elements get empty names because array members are identified by position, and
        // addElement follows the list order.
        for (Object elem : dbArray) {
            FieldType type = _getDatabaseObjectType(elem);
            Field elementNode;
            if (type == FieldType.OBJECT) {
                elementNode = new ObjectField("");
                //Object has type BasicBSONObject here
                fieldsQueue.add(new Tuple<>(elem, elementNode));
            } else if (type == FieldType.ARRAY) {
                elementNode = new ArrayField("");
                //Object has type BasicBSONList here
                fieldsQueue.add(new Tuple<>(elem, elementNode));
            } else {
                elementNode = new Field("", type);
                elementNode.setValue(elem);
            }
            arrayNode.addElement(elementNode);
        }
    }

    /**
     * The root container is created here, the shared queue loop fills it and its descendants, and
     * the filled root is returned.
     */
    public static DBObject convertToDBArray(ArrayField root) {
        ArrayDeque<Object[]> fieldsQueue = new ArrayDeque<>();
        BasicDBList dbRoot = new BasicDBList();
        fieldsQueue.add(new Object[]{dbRoot, root});
        convertToBSONObject(fieldsQueue);
        return dbRoot;
    }

    public static DBObject convertToDBObject(ObjectField root) {
        ArrayDeque<Object[]> fieldsQueue = new ArrayDeque<>();
        BasicDBObject dbRoot = new BasicDBObject();
        fieldsQueue.add(new Object[]{dbRoot, root});
        convertToBSONObject(fieldsQueue);
        return dbRoot;
    }


    /**
     * Each Object[] holds the target driver container at index 0 and the source tree node at index
     * 1; a child's empty container is added to its parent before it is queued, so order in the
     * parent matches the source even though contents arrive later.
     */
    private static void convertToBSONObject(ArrayDeque<Object[]> fieldsQueue) {
        while (fieldsQueue.size() > 0) {
            Object[] tuple = fieldsQueue.pollFirst();
            if (tuple[1] instanceof ArrayField) {
                ArrayField arrayField = (ArrayField) tuple[1];
                BasicBSONList dbArray = (BasicBSONList) tuple[0];
                for (Field field : arrayField.getElements()) {
                    //TODO get rid of "type" enum which holds both document and object types. Document is not really a type
                    //Docment hold it's serialized subdocuments and can't be serialized to DBList. 
                    if (field.getType() == FieldType.OBJECT || field.getType() == FieldType.DOCUMENT) {
                        // DOCUMENT fields are written as plain objects, exactly like OBJECT.
                        Object[] childTuple = new Object[]{new BasicBSONObject(), field};
                        dbArray.add(childTuple[0]);
                        fieldsQueue.add(childTuple);
                    } else if (field.getType() == FieldType.ARRAY) {
                        Object[] childTuple = new Object[]{new BasicBSONList(), field};
                        dbArray.add(childTuple[0]);
                        fieldsQueue.add(childTuple);
                    } else {
                        dbArray.add(field.getValue());
                    }
                }
            } else if (tuple[1] instanceof ObjectField) {
                ObjectField objField = (ObjectField) tuple[1];
                BasicBSONObject dbObj = (BasicBSONObject) tuple[0];
                for (Field field : objField.getFields()) {
                    if (field.getType() == FieldType.OBJECT || field.getType() == FieldType.DOCUMENT) {
                        Object[] childTuple = new Object[]{new BasicBSONObject(), field};
                        // put replaces an existing key, so two fields with the same name leave
                        // only the later value in the result.
                        dbObj.put(field.getName(), childTuple[0]);
                        fieldsQueue.add(childTuple);
                    } else if (field.getType() == FieldType.ARRAY) {
                        Object[] childTuple = new Object[]{new BasicBSONList(), field};
                        dbObj.put(field.getName(), childTuple[0]);
                        fieldsQueue.add(childTuple);
                    } else {
                        dbObj.put(field.getName(), field.getValue());
                    }
                }
            }
        }
    }

    public String idFieldName() {
        return "_id";
    }

    /**
     * Try to convert value type according to conversion rules
     */
    public Object convertToOtherType(FieldType sourceType, Object value, FieldType targetType) {
        // Trivial cases
        if(sourceType == targetType)
            return value;
        // A null value converts to null for any pair of distinct types.
        if(value == null)
            return value;
        // Don't allow to convert some types into other types like NULL, DBREF etc
        if(sourceType == FieldType.NULL
            || sourceType == FieldType.DBREF
            || sourceType == FieldType.MAX_KEY
            || sourceType == FieldType.MIN_KEY
            || sourceType == FieldType.OBJECT
            || sourceType == FieldType.ARRAY
            || sourceType == FieldType.DOCUMENT){
            // Null, references, keys and containers cannot be converted; they are rejected before
            // the STRING branch, so they never get display text.
            return null;
        }
        // Anything -> String
        if(targetType == FieldType.STRING) {
            // Conversion to STRING reuses the display text, so a Double 3 becomes "3.0" and dates,
            // binary and code values turn into their display form.
            return convertToDisplayString(new Field("", sourceType, value));
        }
        // Failed casts and parse errors, such as a NumberFormatException, invalid ObjectId hex or
        // bad regex syntax, end in the catch, which logs at debug level and returns null; pairs
        // not handled by any branch also return null.
        try {
            // Number -> other types
            if (sourceType == FieldType.NUMBER) {
                Double val = (Double) value;
                if (targetType == FieldType.NUMBER_INT) {
                    // intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
                    return val.intValue();
                }
                if (targetType == FieldType.NUMBER_LONG) {
                    return val.longValue();
                }
                if (targetType == FieldType.BOOLEAN) {
                    return val.doubleValue() != 0.0;
                }
                if (targetType == FieldType.DATE) {
                    // Numbers are read as epoch milliseconds for DATE; for TIMESTAMP they are
                    // divided by 1000 into whole seconds with increment 0, so 1500 gives a
                    // timestamp of 1 second.
                    return new Date(val.longValue());
                }
                if (targetType == FieldType.TIMESTAMP) {
                    return new BSONTimestamp((int) (val.longValue() / 1000), 0);
                }
            }
            // NumberInt -> other types
            if (sourceType == FieldType.NUMBER_INT) {
                Integer val = (Integer) value;
                if (targetType == FieldType.NUMBER) {
                    return val.doubleValue();
                }
                if (targetType == FieldType.NUMBER_LONG) {
                    return val.longValue();
                }
                if (targetType == FieldType.BOOLEAN) {
                    return val.intValue() != 0;
                }
                if (targetType == FieldType.DATE) {
                    return new Date(val.longValue());
                }
                if (targetType == FieldType.TIMESTAMP) {
                    // Integer division here as well, so 1999 gives 1 second.
                    return new BSONTimestamp(val.intValue() / 1000, 0);
                }
            }
            if (sourceType == FieldType.NUMBER_LONG) {
                Long val = (Long) value;
                if (targetType == FieldType.NUMBER) {
                    return val.doubleValue();
                }
                if (targetType == FieldType.NUMBER_INT) {
                    return val.intValue();
                }
                if (targetType == FieldType.BOOLEAN) {
                    return val.longValue() != 0;
                }
                if (targetType == FieldType.DATE) {
                    return new Date(val.longValue());
                }
                if (targetType == FieldType.TIMESTAMP) {
                    return new BSONTimestamp((int) (val.longValue() / 1000), 0);
                }
            }
            if (sourceType == FieldType.DATE) {
                Date val = (Date) value;
                if (targetType == FieldType.NUMBER) {
                    return (double) val.getTime();
                }
                if (targetType == FieldType.NUMBER_INT) {
                    return (int) val.getTime();
                }
                if (targetType == FieldType.NUMBER_LONG) {
                    return val.getTime();
                }
                if (targetType == FieldType.BOOLEAN) {
                    return val.getTime() != 0;
                }
                if (targetType == FieldType.TIMESTAMP) {
                    return new BSONTimestamp((int) (val.getTime() / 1000), 0);
                }
            }
            if (sourceType == FieldType.TIMESTAMP) {
                BSONTimestamp val = (BSONTimestamp) value;
                if (targetType == FieldType.NUMBER) {
                    // Timestamp values become milliseconds (seconds times 1000) and the increment
                    // is dropped; only BOOLEAN uses the increment, giving false just when both
                    // seconds and increment are 0.
                    return (double) (val.getTime() * 1000L);
                }
                if (targetType == FieldType.NUMBER_INT) {
                    return (int) (val.getTime() * 1000L);
                }
                if (targetType == FieldType.NUMBER_LONG) {
                    return val.getTime() * 1000L;
                }
                if (targetType == FieldType.BOOLEAN) {
                    return val.getTime() != 0 || val.getInc() != 0;
                }
                if (targetType == FieldType.DATE) {
                    return new Date(val.getTime() * 1000L);
                }
            }
            if (sourceType == FieldType.BOOLEAN) {
                Boolean val = (Boolean) value;
                if (targetType == FieldType.NUMBER) {
                    // true maps to 1 and false to 0 in each numeric type; BOOLEAN has no DATE or
                    // TIMESTAMP branch, so those targets return null.
                    return val.booleanValue() ? new Double(1) : new Double(0);
                }
                if (targetType == FieldType.NUMBER_INT) {
                    return val.booleanValue() ? new Integer(1) : new Integer(0);
                }
                if (targetType == FieldType.NUMBER_LONG) {
                    return val.booleanValue() ? new Long(1) : new Long(0);
                }
            }
            if (sourceType == FieldType.CODE) {
                Code val = (Code) value;
                if (targetType == FieldType.CODE_WITH_SCOPE) {
                    // Code gains an empty scope, and converting back to CODE drops the scope.
                    return new CodeWScope(val.getCode(), new BasicDBObject());
                }
            }
            if (sourceType == FieldType.CODE_WITH_SCOPE) {
                CodeWScope val = (CodeWScope) value;
                if (targetType == FieldType.CODE) {
                    return new Code(val.getCode());
                }
            }

            // String -> Other types (the most complex part)
            if (sourceType == FieldType.STRING) {
                String val = (String) value;
                if (targetType == FieldType.NUMBER) {
                    // Numbers are parsed strictly by the Java parsers, so "12abc", or "1.5" for
                    // NUMBER_INT, throws and the result is null.
                    return Double.parseDouble(val);
                }
                if (targetType == FieldType.NUMBER_INT) {
                    return Integer.parseInt(val);
                }
                if (targetType == FieldType.NUMBER_LONG) {
                    return Long.parseLong(val);
                }
                if (targetType == FieldType.BOOLEAN) {
                    // parseBoolean gives true only for "true" in any letter case; anything else,
                    // including "1" or "yes", gives false rather than an error.
                    return Boolean.parseBoolean(val);
                }
                if (targetType == FieldType.CODE) {
                    return new Code(val);
                }
                if (targetType == FieldType.CODE_WITH_SCOPE) {
                    return new CodeWScope(val, new BasicDBObject());
                }
                if (targetType == FieldType.SYMBOL) {
                    return new Symbol(val);
                }
                if (targetType == FieldType.OBJECT_ID) {
                    return new ObjectId(val);
                }
                if (targetType == FieldType.REGEX) {
                    return Pattern.compile(val);
                }
                if (targetType == FieldType.DATE) {
                    // String contains only time may result in unexpected results
                    DateTime dateTime = JsonParserMongoDB.parseDate(val);
                    if (dateTime != null) {
                        return new Date(dateTime.getMillis());
                    }
                    return null;
                }
                if (targetType == FieldType.TIMESTAMP) {
                    // String contains only time may result in unexpected results
                    DateTime dateTime = JsonParserMongoDB.parseDate(val);
                    if (dateTime != null) {
                        // Seconds are truncated in the same way as for the numeric sources: parsed
                        // milliseconds divided by 1000, increment 0.
                        return new BSONTimestamp((int) (dateTime.getMillis() / 1000), 0);
                    }
                    return null;
                }
            }
        }
        catch (Exception ex){
            Logger.debug("Failed to convert value");
        }
        return null;
    }

    public Object convertFieldValueToDBValue(Field field) {
        // Containers are rebuilt into driver objects; instanceof is false for null, so a null
        // field passes both tests and reaches the null check.
        if (field instanceof ObjectField) {
            return convertToDBObject((ObjectField) field);
        }
        if (field instanceof ArrayField) {
            return convertToDBArray((ArrayField) field);
        }
        if(field == null){
            return null;
        }
        return field.getValue();
    }

    /**
     * Converts BSONObject with children into field that represents this object tree.
     * If the root of the passed object is not DBObject type itself does nothing
     *
     */
    static public Object convertDBValueToFieldValue(Object dbValue) {
        // Only DBObject roots are expanded; a DBObject that is neither a BasicBSONList nor a
        // BasicBSONObject, and every other value, is returned as it is.
        if (dbValue instanceof DBObject) {
            Deque<Tuple<Object, Field>> fieldsQueue = new ArrayDeque<>();
            Field field;
            if (dbValue instanceof BasicBSONList) {
                field = new ArrayField("");
            } else if (dbValue instanceof BasicBSONObject) {
                field = new ObjectField("");
            } else {
                return dbValue;
            }
            // The same breadth-first reading as convertToDocument, but rooted at an unnamed
            // ArrayField or ObjectField instead of a named Document.
            fieldsQueue.add(new Tuple(dbValue, field));
            while (fieldsQueue.size() > 0) {
                Tuple<Object, Field> tuple = fieldsQueue.pollFirst();
                if (tuple.second instanceof ArrayField) {
                    readArray((BasicBSONList) tuple.first, (ArrayField) tuple.second, fieldsQueue);
                } else {
                    readDocument((BasicBSONObject) tuple.first, (ObjectField) tuple.second, fieldsQueue);
                }
            }
            return field;
        } else {
            return dbValue;
        }
    }
}
