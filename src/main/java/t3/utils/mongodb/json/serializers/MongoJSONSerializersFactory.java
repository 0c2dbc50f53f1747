/*
 * Builds three JSON-style text serializers for MongoDB values. The first mimics the mongo shell,
 * the second writes the extended JSON used by mongoexport and mongoimport, and the third is a
 * pretty-printed variant that writes plain numbers. Each factory method creates a
 * ConfigurableObjectSerializer, gives it a formatter set to PORTABLE mode, and registers one
 * private serializer per value class. Compound serializers keep a reference to that same registry
 * and hand every nested value back to it, so a document, its fields and their values are written
 * by recursion through the registry into one shared StringBuilder. The SerializationOption passed
 * down decides whether a field is written with its name, its full path name or its value only.
 */
package t3.utils.mongodb.json.serializers;

import com.google.common.io.BaseEncoding;
import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.bson.BasicBSONObject;
import org.bson.types.BSONTimestamp;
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

import t3.utils.SerializationOption;
import t3.utils.datetime.Formatters;
import t3.utils.document.ArrayDocument;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;
import t3.utils.json.JSONEscapers;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.formatters.Formatter;
import t3.utils.mongodb.json.formatters.JSONFormatters;
import t3.utils.mongodb.json.types.ByteArray;
import t3.utils.properties.AppProperties;

/**
 * Serves only as a holder for static factory methods and private static nested serializer classes,
 * so no member needs an instance.
 */
public abstract class MongoJSONSerializersFactory {

    /**
     * Builds the shell-style serializer: pretty-printed output with shell constructors such as
     * ObjectId("..."), ISODate("..."), NumberLong(...) and NumberInt(...), each wrapping the
     * value's text.
     */
    public static ObjectSerializer createMongoShellSerializer(final MongoConverter converter) {

        ConfigurableObjectSerializer serializer = new ConfigurableObjectSerializer();
        // The timestamp, binary, MaxKey and MinKey serializers read
        // formatter.getSerializationMode() and write their arguments only in PORTABLE mode, so
        // this setting shapes their output.
        Formatter formatter = JSONFormatters.createPrettyPrintFormatter();
        formatter.setSerializationMode(Formatter.Modes.PORTABLE);
        serializer.setFormatter(formatter);
        // A list of documents is written one per line with no enclosing brackets; the export
        // factory registers no ArrayList entry.
        serializer.addObjectSerializer(ArrayList.class, new DocumentListSerializer(serializer));
        serializer.addObjectSerializer(ArrayDocument.class, new ArrayDocumentSerializer(serializer));
        serializer.addObjectSerializer(Document.class, new DocumentSerializer(serializer));
        serializer.addObjectSerializer(ArrayField.class, new ArrayFieldSerializer(serializer));
        serializer.addObjectSerializer(ObjectField.class, new ObjectFieldSerializer(serializer));
        serializer.addObjectSerializer(Field.class, new FieldSerializer(serializer));
        serializer.addObjectSerializer(DBRef.class, new DBRefSerializer(serializer));
        // Both BSON object classes share one serializer, which converts them to a Document so they
        // print with the same layout as a Document.
        serializer.addObjectSerializer(BasicBSONObject.class, new BasicBSONObjectSerializer(serializer));
        serializer.addObjectSerializer(BasicDBObject.class, new BasicBSONObjectSerializer(serializer));
        serializer.addObjectSerializer(ObjectId.class, new ObjectIdSerializer());
        serializer.addObjectSerializer(Pattern.class, new PatternSerializer());
        serializer.addObjectSerializer(Date.class, new DateSerializer());
        serializer.addObjectSerializer(BSONTimestamp.class, new TimeStampSerializer());
        serializer.addObjectSerializer(Binary.class, new BinarySerializer());
        serializer.addObjectSerializer(ByteArray.class, new BinarySerializer());
        serializer.addObjectSerializer(MaxKey.class, new MaxKeySerializer());
        serializer.addObjectSerializer(MinKey.class, new MinKeySerializer());
        serializer.addObjectSerializer(Symbol.class, new SymbolSerializer());
        // Integer and Long keep their width in shell output: an Integer 5 becomes NumberInt(5) and
        // a Long 5 becomes NumberLong(5).
        serializer.addObjectSerializer(Integer.class, new IntSerializer());
        serializer.addObjectSerializer(Long.class, new LongSerializer());
        serializer.addObjectSerializer(String.class, new StringSerializer());
        serializer.addObjectSerializer(Code.class, new CodeSerializer());
        serializer.addObjectSerializer(CodeWScope.class, new CodeWScopeSerializer(serializer));
        // Double and Boolean print through toString, so 2.5 gives 2.5, 1e10 gives 1.0E10, and true
        // gives true.
        serializer.addObjectSerializer(Double.class, new ToStringSerializer());
        serializer.addObjectSerializer(Boolean.class, new ToStringSerializer());

        // Every compound serializer registered above holds a reference to this same object and
        // dispatches nested values back through it.
        return serializer;
    }

    /**
     * Builds the mongoexport-style serializer: extended JSON where special types become objects
     * with a $-prefixed key, for example { "$oid" : "..." } or { "$numberLong" : "5" }. It uses
     * the default formatter instead of pretty print, and its document, object-field and array
     * serializers make no newLine or indent calls.
     */
    public static ObjectSerializer createMongoexportSerializer(final MongoConverter converter) {

        ConfigurableObjectSerializer serializer = new ConfigurableObjectSerializer();
        Formatter formatter = JSONFormatters.createDefaultFormatter();
        formatter.setSerializationMode(Formatter.Modes.PORTABLE);
        serializer.setFormatter(formatter);
        serializer.addObjectSerializer(ArrayDocument.class, new ArrayDocumentSerializerMongoimport(serializer));
        serializer.addObjectSerializer(Document.class, new DocumentSerializerMongoimport(serializer));
        serializer.addObjectSerializer(ArrayField.class, new ArrayFieldSerializerMongoimport(serializer));
        serializer.addObjectSerializer(ObjectField.class, new ObjectFieldSerializerMongoimport(serializer));
        // FieldSerializer is shared with the shell form because it writes only the key and leaves
        // the value to the registry.
        serializer.addObjectSerializer(Field.class, new FieldSerializer(serializer));
        serializer.addObjectSerializer(DBRef.class, new DBRefSerializerMongoimport(serializer));
        serializer.addObjectSerializer(BasicBSONObject.class, new BasicBSONObjectSerializer(serializer));
        serializer.addObjectSerializer(BasicDBObject.class, new BasicBSONObjectSerializer(serializer));
        serializer.addObjectSerializer(ObjectId.class, new ObjectIdSerializerMongoimport());
        serializer.addObjectSerializer(Pattern.class, new PatternSerializerMongoimport());
        serializer.addObjectSerializer(Date.class, new DateSerializerMongoexport());
        serializer.addObjectSerializer(BSONTimestamp.class, new TimeStampSerializerMongoimport());
        serializer.addObjectSerializer(Binary.class, new BinarySerializerMongoimport());
        serializer.addObjectSerializer(ByteArray.class, new BinarySerializerMongoimport());
        serializer.addObjectSerializer(MaxKey.class, new MaxKeySerializerMongoimport());
        serializer.addObjectSerializer(MinKey.class, new MinKeySerializerMongoimport());
        serializer.addObjectSerializer(Symbol.class, new SymbolSerializerMongoimport());
        // Only Long is wrapped here, as { "$numberLong" : "5" } with the number quoted; an Integer
        // is registered below as a bare 5.
        serializer.addObjectSerializer(Long.class, new LongSerializerMongoimport());
        serializer.addObjectSerializer(String.class, new StringSerializer());
        serializer.addObjectSerializer(Code.class, new CodeSerializerMongoimport());
        serializer.addObjectSerializer(CodeWScope.class, new CodeWScopeSerializerMongoimport(serializer));
        serializer.addObjectSerializer(Integer.class, new ToStringSerializer());
        serializer.addObjectSerializer(Double.class, new ToStringSerializer());
        serializer.addObjectSerializer(Boolean.class, new ToStringSerializer());

        return serializer;
    }

    /**
     * Registers the same classes as the shell serializer, except that Symbol, Integer and Long go
     * through ToStringSerializer. Numbers therefore print bare, so a Long 5 gives 5 instead of
     * NumberLong(5), and Symbol values are written through toString with no quotes added.
     */
    public static ObjectSerializer createMongoSimpleMultilineSerializer(final MongoConverter converter) {

        ConfigurableObjectSerializer serializer = new ConfigurableObjectSerializer();
        Formatter formatter = JSONFormatters.createPrettyPrintFormatter();
        formatter.setSerializationMode(Formatter.Modes.PORTABLE);
        serializer.setFormatter(formatter);
        serializer.addObjectSerializer(ArrayList.class, new DocumentListSerializer(serializer));
        serializer.addObjectSerializer(ArrayDocument.class, new ArrayDocumentSerializer(serializer));
        serializer.addObjectSerializer(Document.class, new DocumentSerializer(serializer));
        serializer.addObjectSerializer(ArrayField.class, new ArrayFieldSerializer(serializer));
        serializer.addObjectSerializer(ObjectField.class, new ObjectFieldSerializer(serializer));
        serializer.addObjectSerializer(Field.class, new FieldSerializer(serializer));
        serializer.addObjectSerializer(DBRef.class, new DBRefSerializer(serializer));
        serializer.addObjectSerializer(BasicBSONObject.class, new BasicBSONObjectSerializer(serializer));
        serializer.addObjectSerializer(BasicDBObject.class, new BasicBSONObjectSerializer(serializer));
        serializer.addObjectSerializer(ObjectId.class, new ObjectIdSerializer());
        serializer.addObjectSerializer(Pattern.class, new PatternSerializer());
        serializer.addObjectSerializer(Date.class, new DateSerializer());
        serializer.addObjectSerializer(BSONTimestamp.class, new TimeStampSerializer());
        serializer.addObjectSerializer(Binary.class, new BinarySerializer());
        serializer.addObjectSerializer(ByteArray.class, new BinarySerializer());
        serializer.addObjectSerializer(MaxKey.class, new MaxKeySerializer());
        serializer.addObjectSerializer(MinKey.class, new MinKeySerializer());
        serializer.addObjectSerializer(Symbol.class, new ToStringSerializer());
        serializer.addObjectSerializer(Integer.class, new ToStringSerializer());
        serializer.addObjectSerializer(Long.class, new ToStringSerializer());
        serializer.addObjectSerializer(String.class, new StringSerializer());
        serializer.addObjectSerializer(Code.class, new CodeSerializer());
        serializer.addObjectSerializer(CodeWScope.class, new CodeWScopeSerializer(serializer));
        serializer.addObjectSerializer(Double.class, new ToStringSerializer());
        serializer.addObjectSerializer(Boolean.class, new ToStringSerializer());

        return serializer;
    }

    /**
     * Base for serializers of container values. It stores the composite serializer so nested
     * values are dispatched by their own class through the same registry, not by a fixed child
     * serializer.
     */
    private abstract static class CompoundObjectSerializer extends AbstractObjectSerializer {
        /**
         * The composite this serializer was registered in, passed in by the factory method; within
         * one factory every compound serializer receives the same object.
         */
        protected final ObjectSerializer serializer;

        CompoundObjectSerializer(final ObjectSerializer serializer) {
            this.serializer = serializer;
        }

    }

    private static class DocumentListSerializer extends CompoundObjectSerializer {

        DocumentListSerializer(final ObjectSerializer serializer) {
            super(serializer);
        }

        /**
         * Writes each list element on its own indented line with no brackets and no commas, so the
         * result is a sequence of documents, not one JSON array; an empty list appends nothing.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            ArrayList list = (ArrayList)obj;
            for (int i = 0; i < list.size(); i++) {
                indent(buf);
                serializer.serialize(list.get(i), buf, serializationOption);
                newLine(buf);
            }
        }
    }

    /**
     * Shell-style document layout: "{ ", then each field on its own indented line with a comma
     * before every field but the first, then the closing brace on its own line at the outer
     * indent.
     */
    private static class DocumentSerializer extends CompoundObjectSerializer {

        DocumentSerializer(final ObjectSerializer serializer) {
            super(serializer);
        }

        @Override
        public void serialize(final Object obj, final StringBuilder buf, SerializationOption serializationOption) {

            Document doc = (Document)obj;
            // The caller's option is discarded, so FIELD_WITH_FULL_PATHNAME or FIELD_VALUE_ONLY
            // never reach a document's own fields, and each top-level field writes its plain name.
            serializationOption = SerializationOption.NONE;

            buf.append("{ ");
            newLine(buf);
            // Indent rises before the fields and falls before the closing brace, so the brace
            // lines up with the line that opened the document. Increase and decrease must stay
            // paired, or every later line in the same buffer is indented wrongly.
            increaseIndent();
            int counter = 0;

            for (final Field field : doc.getFields()) {
                // The separator goes before every field but the first, so no trailing comma
                // appears. An empty document still gets both newLine calls around an empty loop
                // before the closing brace.
                if (counter > 0) {
                    buf.append(", ");
                    newLine(buf);
                }
                indent(buf);
                serializer.serialize(field, buf, serializationOption);
                counter++;
            }

            newLine(buf);
            decreaseIndent();
            indent(buf);
            buf.append("}");
        }
    }

    /**
     * Single-line form of the document: "{ ", the fields separated by ", ", then " }", with no
     * newLine or indent calls. An empty document gives "{  }" with two spaces.
     */
    private static class DocumentSerializerMongoimport extends CompoundObjectSerializer {

        DocumentSerializerMongoimport(final ObjectSerializer serializer) {
            super(serializer);
        }

        @Override
        public void serialize(final Object obj, final StringBuilder buf, SerializationOption serializationOption) {

            Document doc = (Document)obj;
            // Same reset as the shell form, so each field of a document always prints with its own
            // name.
            serializationOption = SerializationOption.NONE;

            buf.append("{ ");

            int counter = 0;

            for (final Field field : doc.getFields()) {
                if (counter > 0) {
                    buf.append(", ");
                }
                serializer.serialize(field, buf, serializationOption);
                counter++;
            }
            buf.append(" }");
        }
    }

    private static class FieldSerializer extends CompoundObjectSerializer {

        FieldSerializer(final ObjectSerializer serializer) {
            super(serializer);
        }

        /**
         * Writes the key for a field, then delegates the value. FIELD_WITH_FULL_PATHNAME writes
         * the path name as key, FIELD_VALUE_ONLY writes no key, and any other option writes the
         * plain name unless the field reports isArrayElement(). In the first two cases the option
         * is reset to NONE before the value, so it affects this level only; for example, a String
         * path name a.b with Integer value 3 gives "a.b" : NumberInt(3) in the shell form.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, SerializationOption serializationOption) {

            Field field = (Field)obj;

            if (SerializationOption.FIELD_WITH_FULL_PATHNAME == serializationOption) {
                // The key is itself serialized through the registry, so it is written however its
                // class is registered; a String key goes through StringSerializer and comes out
                // quoted and escaped.
                serializer.serialize(field.getPathName(), buf, SerializationOption.NONE);
                buf.append(" : ");
                serializationOption = SerializationOption.NONE;
            } else if (SerializationOption.FIELD_VALUE_ONLY == serializationOption) {
                serializationOption = SerializationOption.NONE;
            } else {
                if (!field.isArrayElement()) {
                    serializer.serialize(field.getName(), buf, serializationOption);
                    buf.append(" : ");
                }
            }

            // The value is dispatched by its own class, so an ObjectId value becomes
            // ObjectId("...") in the shell form and { "$oid" : "..." } in the export form.
            serializer.serialize(field.getValue(), buf, serializationOption);
        }
    }


    /**
     * Writes the array held by an ArrayDocument. FIELD_VALUE_ONLY makes the inherited array code
     * write just the bracketed elements, with no name or path key in front.
     */
    private static class ArrayDocumentSerializer extends ArrayFieldSerializer {

        public ArrayDocumentSerializer(final ObjectSerializer serializer) {
            super(serializer);
        }

        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            ArrayDocument arrayDocument = (ArrayDocument)obj;
            // The inherited serialize casts its argument to ArrayField, so getArray() must return
            // one, or a ClassCastException is thrown.
            super.serialize(arrayDocument.getArray(), buf, SerializationOption.FIELD_VALUE_ONLY);
        }
    }

    private static class ArrayFieldSerializer extends CompoundObjectSerializer {

        ArrayFieldSerializer(final ObjectSerializer serializer) {
            super(serializer);
        }

        /**
         * Shell-style array field: the key is handled as in FieldSerializer, then "[", each
         * element on its own indented line with a comma before every element but the first, and
         * "]" at the outer indent.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, SerializationOption serializationOption) {

            ArrayField field = (ArrayField)obj;

            if (SerializationOption.FIELD_WITH_FULL_PATHNAME == serializationOption) {
                serializer.serialize(field.getPathName(), buf, SerializationOption.NONE);
                buf.append(" : ");
                serializationOption = SerializationOption.NONE;
            } else if (SerializationOption.FIELD_VALUE_ONLY == serializationOption) {
                serializationOption = SerializationOption.NONE;
            } else {
                if (!field.isArrayElement()) {
                    serializer.serialize(field.getName(), buf, serializationOption);
                    buf.append(" : ");
                }
            }


            buf.append("[");
            newLine(buf);
            increaseIndent();
            int counter = 0;

            for (final Field entry : field.getElements()) {
                if (counter > 0) {
                    buf.append(", ");
                    newLine(buf);
                }
                indent(buf);
                // Each element is a Field sent back through the registry with the option as left
                // by the key step. Under the default branch, a field reporting isArrayElement()
                // writes no name, so array entries appear as bare values.
                serializer.serialize(entry, buf, serializationOption);
                counter++;
            }

            newLine(buf);
            decreaseIndent();
            indent(buf);
            buf.append("]");
        }
    }

    /**
     * Single-line counterpart of ArrayDocumentSerializer, with the same rule that getArray() must
     * return an ArrayField for the inherited cast.
     */
    private static class ArrayDocumentSerializerMongoimport extends ArrayFieldSerializerMongoimport {

        public ArrayDocumentSerializerMongoimport(final ObjectSerializer serializer) {
            super(serializer);
        }

        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            ArrayDocument arrayDocument = (ArrayDocument)obj;
            super.serialize(arrayDocument.getArray(), buf, SerializationOption.FIELD_VALUE_ONLY);
        }
    }

    private static class ArrayFieldSerializerMongoimport extends CompoundObjectSerializer {

        ArrayFieldSerializerMongoimport(final ObjectSerializer serializer) {
            super(serializer);
        }

        /**
         * Single-line array: the key is handled as in FieldSerializer, then "[ ", the elements
         * separated by ", ", and " ]"; an empty array gives "[  ]".
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, SerializationOption serializationOption) {

            ArrayField field = (ArrayField)obj;

            if (SerializationOption.FIELD_WITH_FULL_PATHNAME == serializationOption) {
                serializer.serialize(field.getPathName(), buf, SerializationOption.NONE);
                buf.append(" : ");
                serializationOption = SerializationOption.NONE;
            } else if (SerializationOption.FIELD_VALUE_ONLY == serializationOption) {
                serializationOption = SerializationOption.NONE;
            } else {
                if (!field.isArrayElement()) {
                    serializer.serialize(field.getName(), buf, serializationOption);
                    buf.append(" : ");
                }
            }

            buf.append("[ ");

            int counter = 0;

            for (final Field entry : field.getElements()) {
                if (counter > 0) {
                    buf.append(", ");
                }
                serializer.serialize(entry, buf, serializationOption);
                counter++;
            }
            buf.append(" ]");
        }
    }

    private static class ObjectFieldSerializer extends CompoundObjectSerializer {

        ObjectFieldSerializer(final ObjectSerializer serializer) {
            super(serializer);
        }

        /**
         * Shell-style layout for a field whose value is an object. The key is handled as in
         * FieldSerializer, then "{", the child fields on indented lines with comma separators, and
         * "}" on its own line. Unlike DocumentSerializer, the option left after the key step is
         * passed on to the children instead of being forced to NONE.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, SerializationOption serializationOption) {

            ObjectField field = (ObjectField)obj;

            if (SerializationOption.FIELD_WITH_FULL_PATHNAME == serializationOption) {
                serializer.serialize(field.getPathName(), buf, SerializationOption.NONE);
                buf.append(" : ");
                serializationOption = SerializationOption.NONE;
            } else if (SerializationOption.FIELD_VALUE_ONLY == serializationOption) {
                serializationOption = SerializationOption.NONE;
            } else {
                if (!field.isArrayElement()) {
                    serializer.serialize(field.getName(), buf, serializationOption);
                    buf.append(" : ");
                }
            }

            buf.append("{");
            newLine(buf);
            increaseIndent();
            int counter = 0;

            for (final Field entry : field.getFields()) {
                if (counter > 0) {
                    buf.append(", ");
                    newLine(buf);
                }
                indent(buf);
                serializer.serialize(entry, buf, serializationOption);
                counter++;
            }

            decreaseIndent();
            newLine(buf);
            indent(buf);
            buf.append("}");
        }
    }

    private static class ObjectFieldSerializerMongoimport extends CompoundObjectSerializer {

        ObjectFieldSerializerMongoimport(final ObjectSerializer serializer) {
            super(serializer);
        }

        /**
         * Single-line object field: the key as in FieldSerializer, then "{ ", the child fields
         * separated by ", ", and " }", with no newLine or indent calls.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, SerializationOption serializationOption) {

            ObjectField field = (ObjectField)obj;

            if (SerializationOption.FIELD_WITH_FULL_PATHNAME == serializationOption) {
                serializer.serialize(field.getPathName(), buf, SerializationOption.NONE);
                buf.append(" : ");
                serializationOption = SerializationOption.NONE;
            } else if (SerializationOption.FIELD_VALUE_ONLY == serializationOption) {
                serializationOption = SerializationOption.NONE;
            } else {
                if (!field.isArrayElement()) {
                    serializer.serialize(field.getName(), buf, serializationOption);
                    buf.append(" : ");
                }
            }

            buf.append("{ ");

            int counter = 0;

            for (final Field entry : field.getFields()) {
                if (counter > 0) {
                    buf.append(", ");
                }
                serializer.serialize(entry, buf, serializationOption);
                counter++;
            }

            buf.append(" }");
        }
    }

    private static class CodeWScopeSerializer extends CompoundObjectSerializer {

        CodeWScopeSerializer(final ObjectSerializer serializer) {
            super(serializer);
        }

        /**
         * Shell form CodeWScope(<code>, <scope>). The code text is appended raw, without quotes or
         * escaping, and the scope follows on the same indented line. The whole call is bracketed
         * by beginNotPortable and endNotPortable.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {
            CodeWScope cws = (CodeWScope)obj;

            beginNotPortable();
            buf.append("CodeWScope(");
            newLine(buf);
            increaseIndent();
            indent(buf);
            buf.append(cws.getCode());
            buf.append(", ");
            // The scope is cast to BasicBSONObject so that it dispatches to
            // BasicBSONObjectSerializer and prints in document layout; a scope of any other class
            // fails the cast with a ClassCastException.
            serializer.serialize((BasicBSONObject)cws.getScope(), buf, serializationOption);
            newLine(buf);
            decreaseIndent();
            indent(buf);
            buf.append(")");
            endNotPortable();
        }
    }

    private static class CodeWScopeSerializerMongoimport extends CompoundObjectSerializer {

        CodeWScopeSerializerMongoimport(final ObjectSerializer serializer) {
            super(serializer);
        }

        /**
         * Extended JSON form { "$code" : "<code>" , "$scope" : <scope> }. Unlike the shell form,
         * the code is escaped here as a JSON string.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {
            CodeWScope cws = (CodeWScope)obj;

            buf.append("{ \"$code\" : \"");
            buf.append(JSONEscapers.STRING_ESCAPER_EXPORT.escape(cws.getCode()));
            buf.append("\" , \"$scope\" : ");
            // The same cast as in the shell form sends the scope through
            // BasicBSONObjectSerializer, so it is written by the registered single-line Document
            // serializer.
            serializer.serialize((BasicBSONObject)cws.getScope(), buf, serializationOption);
            newLine(buf);
            decreaseIndent();
            indent(buf);
            buf.append(" }");
        }
    }

    private static class BasicBSONObjectSerializer extends CompoundObjectSerializer {

        BasicBSONObjectSerializer(final ObjectSerializer serializer) {
            super(serializer);
        }

        /**
         * Converts a BSON object to the project's Document model and serializes that. BSON values
         * therefore reuse whichever Document serializer the factory registered, multi-line or
         * single-line.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {
            BasicBSONObject bson = (BasicBSONObject)obj;
            Document doc = MongoConverter.convertToDocument(bson, null);
            serializer.serialize(doc, buf, serializationOption);
        }
    }

    private static class DBRefSerializer extends CompoundObjectSerializer {

        DBRefSerializer(final ObjectSerializer serializer) {
            super(serializer);
        }

        /**
         * Shell form DBRef(<ref>, <id>), for example DBRef("users", ObjectId("...")). The database
         * name is added as a third argument only when hasCustomDatabase() is true, and the whole
         * call is marked not portable.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {
            beginNotPortable();
            DBRef dbref = (DBRef)obj;
            buf.append("DBRef(");
            serializer.serialize(dbref.getRef(), buf, serializationOption);
            buf.append(", ");
            // The id goes through the registry, so its form follows its class; an ObjectId id
            // prints as ObjectId("...").
            serializer.serialize(dbref.getId(), buf, serializationOption);
            if (dbref.hasCustomDatabase()) {
                buf.append(", ");
                serializer.serialize(dbref.getCustomDatabaseName(), buf, serializationOption);
            }
            buf.append(")");
            endNotPortable();
        }
    }

    private static class DBRefSerializerMongoimport extends CompoundObjectSerializer {

        DBRefSerializerMongoimport(final ObjectSerializer serializer) {
            super(serializer);
        }

        /**
         * Extended JSON form { "$ref" : <ref>, "$id" : <id> }, with ", "$db" : <name>" added only
         * for a custom database. The id is dispatched through the registry, so an ObjectId id
         * becomes { "$oid" : "..." }.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            DBRef dbref = (DBRef)obj;
            buf.append("{ \"$ref\" : ");
            serializer.serialize(dbref.getRef(), buf, serializationOption);
            buf.append(", \"$id\" : ");
            serializer.serialize(dbref.getId(), buf, serializationOption);
            if (dbref.hasCustomDatabase()) {
                buf.append(", \"$db\" : ");
                serializer.serialize(dbref.getCustomDatabaseName(), buf, serializationOption);
            }
            buf.append(" }");
        }
    }

    private static class ToStringSerializer extends AbstractObjectSerializer {

        /**
         * Writes the object's toString() text unquoted, so obj must be non-null. Depending on the
         * factory it is used for Double, Boolean, Integer, Long and Symbol.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            buf.append(obj.toString());
        }
    }

    /**
     * Converts the date into the display time zone taken from AppProperties before formatting, so
     * the printed offset follows that setting. The result is wrapped as ISODate("...").
     */
    private static class DateSerializer extends AbstractObjectSerializer {

        /**
         * Created once per serializer instance; Joda DateTimeFormatter objects are immutable, so
         * one instance can serve every call.
         */
        private final DateTimeFormatter formatter = Formatters.getIsoWithOffsetFormatter();

        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            buf.append("ISODate(\"");
            DateTime dateTime = Formatters.convertToTimeZone(obj, AppProperties.INSTANCE.getDateDisplayTimeZone());
            buf.append(formatter.print(dateTime));
            buf.append("\")");
        }
    }

    private static class DateSerializerMongoexport extends AbstractObjectSerializer {

        private final DateTimeFormatter formatter = Formatters.getIsoWithOffsetFormatter();

        /**
         * Same time zone conversion and formatting as DateSerializer, but the text is wrapped as {
         * "$date" : "<ISO text>" }.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            buf.append("{ \"$date\" : ");
            buf.append('\"');
            DateTime dateTime = Formatters.convertToTimeZone(obj, AppProperties.INSTANCE.getDateDisplayTimeZone());
            buf.append(formatter.print(dateTime));
            buf.append('\"');
            buf.append(" }");
        }
    }

    private static class LongSerializer extends AbstractObjectSerializer {

        /**
         * A Long 5 becomes NumberLong(5).
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            buf.append("NumberLong(");
            buf.append(obj.toString());
            buf.append(")");
        }
    }

    private static class LongSerializerMongoimport extends AbstractObjectSerializer {

        /**
         * A Long 5 becomes { "$numberLong" : "5" }, with the number written as quoted text.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            buf.append("{ \"$numberLong\" : \"");
            buf.append(obj.toString());
            buf.append("\" }");
        }
    }

    private static class IntSerializer extends AbstractObjectSerializer {

        /**
         * An Integer 5 becomes NumberInt(5).
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            buf.append("NumberInt(");
            buf.append(obj.toString());
            buf.append(")");
        }
    }

    private static class SymbolSerializer extends AbstractObjectSerializer {

        /**
         * Writes Symbol("<text>"), with the text escaped by the export escaper, and marks the call
         * as not portable.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            beginNotPortable();
            buf.append("Symbol(\"");
            buf.append(JSONEscapers.STRING_ESCAPER_EXPORT.escape(obj.toString()));
            buf.append("\")");
            endNotPortable();
        }
    }

    private static class SymbolSerializerMongoimport extends AbstractObjectSerializer {

        /**
         * Writes a Symbol as an ordinary escaped JSON string, so its output is the same text
         * StringSerializer gives for a String with the same content.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            buf.append("\"");
            buf.append(JSONEscapers.STRING_ESCAPER_EXPORT.escape(obj.toString()));
            buf.append("\"");
        }
    }

    private static class ObjectIdSerializer extends AbstractObjectSerializer {

        /**
         * Writes ObjectId("<hex>"), using the ObjectId's hexadecimal toString form.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {
            ObjectId oid = (ObjectId)obj;
            buf.append("ObjectId(\"");
            buf.append(oid.toString());
            buf.append("\")");
        }
    }

    private static class ObjectIdSerializerMongoimport extends AbstractObjectSerializer {

        /**
         * Writes { "$oid" : "<hex>" }, using the same hexadecimal text as the shell form.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {
            ObjectId oid = (ObjectId)obj;
            buf.append("{ \"$oid\" : \"");
            buf.append(oid.toString());
            buf.append("\" }");
        }
    }

    /**
     * Writes a regex literal of the form /pattern/flags. The pattern text is escaped with the
     * regex escaper, and the Pattern flag bits are turned into letters through the flagToSwitch
     * table.
     */
    private static class PatternSerializer extends AbstractObjectSerializer {

        /**
         * Pairs one java.util.regex.Pattern flag bit with the letter that stands for it in the
         * output.
         */
        protected class FlagToSwitch {
            public int patternFlag;
            public char patternSwitch;

            private FlagToSwitch(final int patternFlag, final char patternSwitch) {
                this.patternFlag = patternFlag;
                this.patternSwitch = patternSwitch;
            }
        }

        /**
         * Holds eight entries filled by the constructor. Array order decides letter order, so
         * CASE_INSENSITIVE together with MULTILINE always prints "im".
         */
        protected FlagToSwitch[] flagToSwitch = new FlagToSwitch[8];

        public PatternSerializer() {
            flagToSwitch[0] = new FlagToSwitch(Pattern.CANON_EQ, 'c');
            flagToSwitch[1] = new FlagToSwitch(Pattern.UNIX_LINES, 'd');
            flagToSwitch[2] = new FlagToSwitch(Pattern.CASE_INSENSITIVE, 'i');
            flagToSwitch[3] = new FlagToSwitch(Pattern.MULTILINE, 'm');
            flagToSwitch[4] = new FlagToSwitch(Pattern.DOTALL, 's');
            flagToSwitch[5] = new FlagToSwitch(Pattern.LITERAL, 't');
            flagToSwitch[6] = new FlagToSwitch(Pattern.UNICODE_CASE, 'u');
            flagToSwitch[7] = new FlagToSwitch(Pattern.COMMENTS, 'x');
        }


        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            Pattern pattern = (Pattern)obj;
            buf.append("/");

            buf.append(JSONEscapers.STRING_ESCAPER_REGEX.escape(pattern.pattern()));
            buf.append("/");
            int flags = pattern.flags();

            printFlags(flags, buf);
        }

        /**
         * For each table entry whose bit is set, appends its letter and clears that bit. After the
         * loop, flags holds only bits without a letter, and any such remainder is logged instead
         * of written. For example, CASE_INSENSITIVE (2), COMMENTS (4) and UNICODE_CHARACTER_CLASS
         * (256) together write "ix" and log 256.
         */
        protected void printFlags(int flags, final StringBuilder buf) {

            for (int i = 0; i < flagToSwitch.length; i++) {
                if ((flags & flagToSwitch[i].patternFlag) > 0) {

                    // The s and x letters, for DOTALL and COMMENTS, are the only ones wrapped in
                    // beginNotPortable and endNotPortable; the other six letters are written as
                    // normal output.
                    if (flagToSwitch[i].patternFlag == Pattern.COMMENTS ||
                        flagToSwitch[i].patternFlag == Pattern.DOTALL) {
                        beginNotPortable();
                    }
                    buf.append(flagToSwitch[i].patternSwitch);
                    flags &= ~flagToSwitch[i].patternFlag;
                    if (flagToSwitch[i].patternFlag == Pattern.COMMENTS ||
                        flagToSwitch[i].patternFlag == Pattern.DOTALL) {
                        endNotPortable();
                    }
                }
            }

            if (flags > 0) {
                Logger.error("Pattern flags not serialized to JSON: {0}", flags);
            }
        }

    }

    private static class PatternSerializerMongoimport extends PatternSerializer {

        /**
         * Extended form { "$regex" : "<pattern>", "$options" : "<letters>" }, reusing the
         * inherited flag table; a pattern with no flags gives an empty options string.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            Pattern pattern = (Pattern)obj;
            buf.append("{ \"$regex\" : \"");

            // escaped once for the regex syntax, then once more as a JSON string
            String escRegex = JSONEscapers.STRING_ESCAPER_REGEX.escape(pattern.pattern());
            escRegex = JSONEscapers.STRING_ESCAPER_EXPORT.escape(escRegex);
            buf.append(escRegex);

            buf.append("\", \"$options\" : \"");
            int flags = pattern.flags();
            // printFlags appends straight into the quoted options value, with the same
            // not-portable marking for s and x and the same logging of bits without a letter.
            printFlags(flags, buf);
            buf.append("\" }");
        }
    }

    private static class TimeStampSerializer extends AbstractObjectSerializer {

        /**
         * Shell form Timestamp(<time>, <inc>) from the BSONTimestamp fields; for example, time 100
         * and increment 2 give Timestamp(100, 2). In any mode other than PORTABLE, only
         * "Timestamp()" is written.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {
            BSONTimestamp ts = (BSONTimestamp)obj;
            buf.append("Timestamp(");
            switch (formatter.getSerializationMode()) {
                case PORTABLE:
                    buf.append(ts.getTime());
                    buf.append(", ");
                    buf.append(ts.getInc());
                    break;

                default:
                    break;
            }
            buf.append(")");
        }
    }

    private static class TimeStampSerializerMongoimport extends AbstractObjectSerializer {

        /**
         * Writes { "$timestamp" : { "t" : 100, "i" : 2 } } for time 100 and increment 2, whatever
         * the formatter mode.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {
            BSONTimestamp ts = (BSONTimestamp)obj;
            buf.append("{ \"$timestamp\" : { \"t\" : ");
            buf.append(ts.getTime());
            buf.append(", \"i\" : ");
            buf.append(ts.getInc());
            buf.append(" } }");
        }
    }

    private static class BinarySerializer extends AbstractObjectSerializer {

        /**
         * Accepts a Binary, which supplies both data and subtype, or a raw byte[], which gets
         * subtype 0; for any other class, data stays null and the subtype stays 0. In PORTABLE
         * mode, bytes 1 and 2 with subtype 0 give BinData(0, "AQI="), and null data gives
         * BinData(0, ""). In other modes, only "BinData()" is written.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            byte[] data = null;
            byte binarySubtype = 0;
            if (obj instanceof Binary) {
                Binary bin = (Binary)obj;
                data = bin.getData();
                binarySubtype = bin.getType();
            } else if (obj instanceof byte[]) {
                data = (byte[])obj;
                binarySubtype = 0;
            }

            buf.append("BinData(");
            switch (formatter.getSerializationMode()) {
                case PORTABLE:
                    buf.append(binarySubtype); // $type
                    buf.append(", \"");
                    if (null != data) {
                        buf.append(BaseEncoding.base64().encode(data));
                    }
                    buf.append("\"");
                    break;

                default:
                    break;
            }
            buf.append(")");
        }
    }

    private static class BinarySerializerMongoimport extends AbstractObjectSerializer {

        /**
         * Extended form { "$binary" : "<base64>", "$type" : "<two hex digits>" }, with the same
         * input handling as BinarySerializer; bytes 1 and 2 with subtype 0 give { "$binary" :
         * "AQI=", "$type" : "00" }.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            byte[] data = null;
            byte binarySubtype = 0;
            if (obj instanceof Binary) {
                Binary bin = (Binary)obj;
                data = bin.getData();
                binarySubtype = bin.getType();
            } else if (obj instanceof byte[]) {
                data = (byte[])obj;
                binarySubtype = 0;
            }

            buf.append("{ \"$binary\" : \"");
            if (null != data) {
                buf.append(BaseEncoding.base64().encode(data));
            }
            buf.append("\", \"$type\" : \"");
            // Pads the hex form of the subtype to two digits, then drops the "0x" prefix. Example:
            // subtype 5 gives "0x 5", then "0x05", then "05". The byte is taken unsigned, so the
            // user-defined subtype 0x80 gives "80".
            buf.append(String.format("0x%2s", Integer.toHexString(binarySubtype & 0xff)).replace(' ', '0').substring(2));
            buf.append("\" }");
        }
    }

    private static class MaxKeySerializer extends AbstractObjectSerializer {

        /**
         * Writes MaxKey in PORTABLE mode; any other mode appends nothing.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            switch (formatter.getSerializationMode()) {
                case PORTABLE:
                    buf.append("MaxKey");
                    break;

                default:
                    break;
            }
        }
    }

    private static class MaxKeySerializerMongoimport extends AbstractObjectSerializer {

        /**
         * Writes the fixed text { "$maxKey" : 1 } whatever the formatter mode.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            buf.append("{ \"$maxKey\" : 1 }");
        }
    }

    private static class MinKeySerializer extends AbstractObjectSerializer {

        /**
         * Writes MinKey in PORTABLE mode; any other mode appends nothing.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            switch (formatter.getSerializationMode()) {
                case PORTABLE:
                    buf.append("MinKey");
                    break;

                default:
                    break;
            }
        }
    }

    private static class MinKeySerializerMongoimport extends AbstractObjectSerializer {

        /**
         * Writes the fixed text { "$minKey" : 1 } whatever the formatter mode.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            buf.append("{ \"$minKey\" : 1 }");
        }
    }

    private static class CodeSerializer extends AbstractObjectSerializer {

        /**
         * Appends the code text verbatim, with no quotes or escaping, so a function body appears
         * in the output exactly as stored.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {
            Code code = (Code)obj;

            buf.append(code.getCode());
        }
    }

    private static class CodeSerializerMongoimport extends AbstractObjectSerializer {

        /**
         * Writes the code as a plain escaped JSON string; unlike the CodeWScope export form, no
         * "$code" key is written.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {
            Code code = (Code)obj;

            buf.append("\"");
            buf.append(JSONEscapers.STRING_ESCAPER_EXPORT.escape(code.getCode()));
            buf.append("\"");
        }
    }

    private static class StringSerializer extends AbstractObjectSerializer {

        /**
         * Non-String objects are first turned into text with toString, so any class routed here
         * prints as a JSON string. The text is then quoted and escaped with the export escaper.
         */
        @Override
        public void serialize(final Object obj, final StringBuilder buf, final SerializationOption serializationOption) {

            String s;
            if (!(obj instanceof String)) {
                s = obj.toString();
            } else {
                s = (String)obj;
            }
            buf.append("\"");
            buf.append(JSONEscapers.STRING_ESCAPER_EXPORT.escape(s));
            buf.append("\"");
        }
    }
}
