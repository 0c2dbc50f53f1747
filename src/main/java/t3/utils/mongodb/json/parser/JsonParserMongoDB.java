package t3.utils.mongodb.json.parser;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;

import java.util.ArrayList;
import java.util.List;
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

import t3.utils.json.JsonParseException;
import t3.utils.json.JsonParser;
import t3.utils.mongodb.UUIDFormatter;

/**
 * Uses {@link MongoexportFormatConverter} and includes additional support for parsing MongoDB types
 * such as DBRef, BinData, CodeWScope, etc.
 */
public class JsonParserMongoDB extends JsonParser {
    /**
     * The stack of open objects and arrays in the current JSON document being parsed. An entry is pushed
     * when an opening curly brace or bracket is found and popped when the matching closing one is found.
     */
    protected List<StackObject> openObjectStack;

    /**
     * Helper class that wraps a currently open BSON object or array. In addition to the object, it keeps
     * track of the parent object and field name where the current object is in case we need to add the
     * object as a new field value of the parent after the current object is fully parsed.
     */
    static class StackObject {
        /**
         * This is the open container that receives the fields or elements until its closing
         * character is found.
         */
        BSONObject object;
        /**
         * This is null for the outer-most object and for ids and scopes opened through
         * parseTopLevelObject, so a converted value is never written back for them.
         */
        BSONObject parent;
        /**
         * This is the field name in the parent, or the element index as a string when the parent
         * is an array.
         */
        String name;

        protected StackObject(BSONObject object, BSONObject parent, String name) {
            this.object = object;
            this.parent = parent;
            this.name = name;
        }
    }

    /**
     * Set to true when we expect the JSON text to be in MongoDB export format.
     */
    protected boolean isCheckForMongoexportFormat = false;

    /**
     * One formatter is shared by all parser instances, since it is static.
     */
    protected static UUIDFormatter uuidFormatter = new UUIDFormatter();

    /**
     * Parses the next JSON document in the given JSON text, starting at the given <tt>startOffset</tt>
     * and puts the fields of the Mongo extended JSON document in the given {@link BasicDBObject} <tt>outDoc</tt>.
     * If the input ends before a complete document could be parsed, -1 is returned.
     * <tt>outDoc</tt> is cleared at the beginning of the call.
     *
     * @param jsonBuffer the input buffer containing a JSON document
     * @param outDoc the BasicDBObject where the fields of the parsed document will be added
     * @param startOffset the offset where to start parsing the text looking for a JSON document
     * @param isCheckForMongoexportFormat true if we should use {@link MongoexportFormatConverter} at the end
     * @return the offset in the buffer right after the last parsed character, -1 if the input ended too early or no document follows
     * @throws JsonParseException if there is a syntax error in the JSON text
     */
    public int parseNextDocument(String jsonBuffer, BasicDBObject outDoc, int startOffset, boolean isCheckForMongoexportFormat) throws JsonParseException {
        jsonText = jsonBuffer;
        outDoc.clear();
        offset = 0;
        currLine = 0;
        currLineOffset = 0;
        moveForward(startOffset);
        // The documents may stand in a JSON array and be separated by commas, so the brackets and
        // commas between them are skipped; when nothing else is left, no document follows.
        while (!isEOF() && (getWhiteSpace() + "[,]").indexOf(jsonText.charAt(offset)) >= 0)
            moveRight();
        if (isEOF())
            return -1;
        // Moving forward counts newlines in currLine and currLineOffset, which is why the offset
        // is reset to 0 and advanced instead of assigned. Stepping back one lets
        // parseTopLevelObject move right onto the first character, so a document that starts
        // exactly at startOffset is not skipped.
        offset--;
        try {
            // Parse the next JSON document
            BasicDBObject topLevelDoc = parse(false, isCheckForMongoexportFormat);
            // Add the parsed document to outDoc
            outDoc.putAll((BSONObject)topLevelDoc);
        }
        catch (JsonParseException pex) {
            // A parse error is turned into -1 only when the input ran out. A syntax error that
            // sits before the end of the buffer is still thrown.
            if (isEOF()) {
                // The input ended without a complete document
                return -1;
            }
            // Throw the exception up the stack
            throw pex;
        }
        // The returned offset is where the next call can start, so a caller can read several
        // documents from one buffer in a loop until -1 comes back.
        return offset;
    }

    /**
     * Parses the given JSON text in Mongo extended format, in which the JSON
     * is expected to be a single document. If it's plain JSON it will also be parsed correctly.
     *
     * @param jsonText the JSON text
     * @return a BasicDBObject with the parsed the JSON document, null if <tt>jsonText</tt> is null
     * @throws JsonParseException if there is any parsing error
     */
    public BasicDBObject parse(String jsonText) throws JsonParseException {
        if (jsonText == null)
            return null;
        this.jsonText = jsonText;
        offset = -1;
        currLine = 0;
        currLineOffset = 0;
        return parse(true, false);
    }

    /**
     * Parses the given JSON text in Mongo extended format, possibly adjusting the values given the
     * conventions of <tt>mongoexport</tt> (see {@link MongoexportFormatConverter}). The format must
     * be in a single document. If it's plain JSON, it will also be parsed correctly.
     *
     * @param jsonText the JSON document
     * @param isCheckForMongoexportFormat if true, {@link MongoexportFormatConverter} is used
     * @return a BasicDBObject with the fields of the parsed JSON document
     * @throws JsonParseException if there is any parsing error
     */
    public BasicDBObject parse(String jsonText, boolean isCheckForMongoexportFormat) throws JsonParseException {
        this.jsonText = jsonText;
        offset = -1;
        currLine = 0;
        currLineOffset = 0;
        return parse(true, isCheckForMongoexportFormat);
    }

    /**
     * Parses the current JSON buffer, with comment detection enabled.
     * If <tt>isExpectingSingleObject</tt> is true, a {@link JsonParseException} is thrown
     * when non-whitespace characters follow the parsed document. An empty document is returned
     * if the buffer is empty or already at its end.
     *
     * @param isExpectingSingleObject if true, the buffer is expected to contain a single document
     * @param isCheckForMongoexportFormat if true, {@link MongoexportFormatConverter} is used
     * @return a BasicDBObject with the fields of the parsed JSON document
     * @throws JsonParseException if there is any parsing error
     */
    protected BasicDBObject parse(boolean isExpectingSingleObject, boolean isCheckForMongoexportFormat) throws JsonParseException {
        // Initialize tokenizer state
        isInsideString = 0;
        isInsideLineComment = false;
        isInsideBlockComment = false;
        // Comments are detected for whole documents, while parseBinary(String) and
        // parseRegex(String) turn detection off.
        isDetectComments = true;
        openObjectStack = new ArrayList<>();
        this.isCheckForMongoexportFormat = isCheckForMongoexportFormat;

        int sz = jsonText.length();
        // sz is taken before this check, so a null jsonText fails on length() before isNullOrEmpty
        // is reached. parse(String) guards against null, but parse(String, boolean) does not.
        if (Strings.isNullOrEmpty(jsonText) || isEOF())
            // Nothing to do here, return an empty document and leave
            return new BasicDBObject();
        Object topLevelObject = parseTopLevelObject();
        // A top-level export-format object such as one holding only a date is converted to a
        // non-object value and rejected here.
        if (!(topLevelObject instanceof BasicDBObject))
            throw new JsonParseException("Document must be of type object", 0, 1, 1);
        BasicDBObject res = (BasicDBObject)topLevelObject;
        moveToNextNonWhiteSpace();
        // offset is checked against the length because it sits at or past the end once only
        // whitespace is left after the document.
        if (isExpectingSingleObject && offset >= 0 && offset < sz)
            //  This is a syntax error:  a JSON string must be a single object, so going beyond
            //  the object end means we stumbled into an orphaned character
            throw new JsonParseException("Orphan character detected", offset, currLine + 1, offset - currLineOffset + 1);
        return res;
    }

    /**
     * Parses and returns the outer-most object. If {@link #offset} is not currently pointing to
     * an opening brace, it moves one character right and skips the following whitespace before
     * expecting the opening brace. Throws an exception as soon as a syntax error is detected.
     *
     * @return the outer-most BasicDBObject, or the converted value if it is a Mongoexport format object
     * @throws JsonParseException if there is any parsing error.
     */
    protected Object parseTopLevelObject() throws JsonParseException {
        boolean isBeforeStart = offset < 0;
        if (offset < 0)
            offset = 0;
        // The original size of the stack, before opening the first open object in this context.
        int initStackSize = openObjectStack.size();
        // Start by finding the opening brace
        char c = jsonText.charAt(offset);
        // Entering with offset on '{' leaves it in place. Otherwise the parser steps one character
        // right, which matches the offset-- done by callers that start one before the text; from
        // -1 the first character is already reached and is not skipped.
        if (c != '{' && !isBeforeStart)
            moveRight();
        if (isEOF()) {
            // If the input terminates, the object is incomplete, but there is nothing else we can do
            // here.
            return new BasicDBObject();
        }
        // Skip whitespace up to the opening brace
        moveToNextNonWhiteSpace();
        if (isEOF()) {
            // If the input terminates, the object is incomplete, but there is nothing else we can do
            // here.
            return new BasicDBObject();
        }
        if (jsonText.charAt(offset) != '{')
            throw new JsonParseException("Expecting an opening '{'", offset, currLine + 1, offset - currLineOffset + 1);
        // Create the outer-most object
        Object result = new BasicDBObject();
        // The outer-most object has no parent and an empty name, so a conversion of it never
        // writes into a parent.
        openObjectStack.add(new StackObject((BasicDBObject) result, null, ""));
        // Position the offset to the next char in the field after the opening brace
        moveRight();
        while (!isEOF()) {
            // Move to the next non-whitespace char
            moveToNextNonWhiteSpace();
            if (isEOF())
                // No more input: objects still open are reported after the loop
                break;
            // When nested inside DBRef or CodeWScope the stack already holds the enclosing
            // entries, so this loop only stops when the stack is back to the size it had on entry,
            // not when it is empty.
            if (openObjectStack.size() <= initStackSize) {
                // If we are here, we must have found enough closing braces and reached the top level opening brace.
                // We are done parsing
                break;
            }
            // Determine the next step based on the content of the next character
            c = jsonText.charAt(offset);
            if (c == '}') {
                // We found a closing brace, now we can remove the topmost object from the stack,
                // which is the opening of the corresponding open brace
                if (openObjectStack.size() == initStackSize || !(openObjectStack.get(openObjectStack.size() - 1).object instanceof BasicBSONObject)) {
                    // There is no matching open object, so throw an exception and quit here
                    throw new JsonParseException("Unexpected '}'", offset, currLine + 1, offset - currLineOffset + 1);
                }
                // Remove the most recently opened object from the stack
                StackObject topObj = openObjectStack.remove(openObjectStack.size() - 1);
                if (isCheckForMongoexportFormat) {
                    // Check if it's one of those special Mongoexport format objects
                    Object typeObj = MongoexportFormatConverter.convertToBSONType(topObj.object);
                    if (typeObj != null) {
                        // Update the containing object with the type object just created
                        if (topObj.parent != null)
                            topObj.parent.put(topObj.name, typeObj);
                        // When the outer-most object itself is a converted export-format object,
                        // the converted value replaces the document as the result. The caller then
                        // decides whether a non-object result is allowed.
                        if (openObjectStack.size() <= initStackSize) {
                            result = typeObj;
                        }
                    }
                }
                moveRight();
            } else if (c == ']') {
                if (openObjectStack.size() == initStackSize || !(openObjectStack.get(openObjectStack.size()-1).object instanceof BasicBSONList)) {
                    // This is either orphan character closing an array or a failed attempt to open an array:
                    // both cases are unexpected syntax errors, so we will terminate parsing here and report
                    // the error
                    throw new JsonParseException("Unexpected ']'", offset, currLine + 1, offset - currLineOffset + 1);
                }
                // We have terminated the enclosing array, so we need to move on the next char
                openObjectStack.remove(openObjectStack.size() - 1);
                moveRight();
            } else if (c == ',') {
                // We found a comma, now we need to move on the next char in an array or an object
                moveRight();
            } else {
                // We are either in an array or in an object. If we are in an object, then the current
                // offset is pointing to the key name, so let's parse that first.
                BSONObject curr = openObjectStack.get(openObjectStack.size() - 1).object;
                if (curr instanceof BasicBSONObject) {
                    String key = parseKey();
                    // At the end of the text there is no value; the empty key "" has one
                    if (!isEOF()) {
                        // We found a new key. Now we parse the new value and add this
                        // new key-value pair to the current object
                        Object value = parseValue(curr, key, ",}");
                        // Add value to the current object
                        ((BasicBSONObject) curr).put(key, value);
                    }
                } else if (curr instanceof BasicBSONList) {
                    // We are in an array: there is no key name
                    BasicBSONList array = (BasicBSONList) curr;
                    // The index as a string is used as the name so that a converted export-format
                    // object can later replace this element in place.
                    Object element = parseValue(array, Integer.toString(array.size()), ",]");
                    // Add the new element to the current array. If the value opens a new object
                    // or array, the returned container is filled in later from the stack
                    array.add(element);
                } else {
                    throw new JsonParseException("Illegal state", offset, currLine + 1, offset - currLineOffset + 1);
                }
            }
        }
        if (openObjectStack.size() > initStackSize) {
            // The object is not terminated properly by a closing brace, so we stop here with an
            // error
            throw new JsonParseException("Unterminated object", offset, currLine + 1, offset - currLineOffset + 1);
        }
        // This may be a converted value rather than the BasicDBObject created above, which is why
        // the return type is Object.
        return result;
    }

    /**
     * Starting from the current position of <tt>offset</tt> parses the next value and
     * returns it. Throws an exception as soon as a parsing error is detected.
     * If the value opens an object or an array, an empty container is pushed on
     * {@link #openObjectStack} together with <tt>parent</tt> and <tt>name</tt> and returned;
     * its content is filled in by {@link #parseTopLevelObject()}. There, if
     * {@link #isCheckForMongoexportFormat} is set, a closed object that {@link MongoexportFormatConverter}
     * recognizes is replaced in the parent by the converted value.
     *
     * @param parent the parent object
     * @param name the name of the parent's key to which new field the value will be added
     * @param endMarkers the characters in this string indicate the ending of the value object
     * @return the parsed value, null for an explicit null or at the end of the input
     * @throws JsonParseException in case of parsing error
     */
    protected Object parseValue(BSONObject parent, String name, String endMarkers) throws JsonParseException {
        // Position the pointer at the next non-whitespace char
        moveToNextNonWhiteSpace();
        if (isEOF())
            return null;
        // Determine the next step based on the content of the next character
        int startValuePos = offset;
        int startValLine = currLine;
        int startValLineOffset = currLineOffset;
        Object res = null;
        char c = jsonText.charAt(offset);
        boolean explicitNullValue = false;
        // For '{' and '[' the end markers are not checked here, because the container content and
        // its closing character are handled later by the loop in parseTopLevelObject.
        if (c == '{') {
            // We have encountered another opening brace, this could be the beginning
            // of an embedded object or the beginning of a Mongoexport format.
            moveRight();
            BasicBSONObject obj = new BasicBSONObject();
            openObjectStack.add(new StackObject(obj, parent, name));
            res = obj;
        } else if (c == '[') {
            moveRight();
            BasicBSONList array = new BasicBSONList();
            openObjectStack.add(new StackObject(array, parent, name));
            res = array;
        } else {
            // "new" is skipped only before a constructor-like word. "new Date(...)" is read like
            // "Date(...)", but a bare word starting with "new" that matches nothing else ends as a
            // missing value.
            if (jsonText.startsWith("new", offset)) {
                // Allow 'new Type()' syntax
                offset += "new".length();
                moveToNextNonWhiteSpace();
                if (isEOF())
                    throw new JsonParseException("Unexpected end of JSON text", jsonText.length(), currLine + 1, offset - currLineOffset + 1);
                c = jsonText.charAt(offset);
            }
            // At most 20 characters are lowercased, which covers the longest word compared below,
            // "-infinity". Those words are matched ignoring case, for example "TRUE" or "NaN".
            String jsonTextLowerCase = jsonText.substring(offset, Math.min(jsonText.length(), offset + 20)).toLowerCase();
            if (c == '"' || c == '\'') {
                // Parse the string
                res = parseString();
            } else if (jsonText.startsWith("NumberInt", offset)) {
                res = parseNumberInt();
            } else if (jsonText.startsWith("NumberLong", offset)) {
                res = parseNumberLong();
            } else if (jsonText.startsWith("ObjectId", offset)) {
                res = parseObjectId();
            } else if (jsonText.startsWith("ISODate", offset)) {
                // ISODate is tested before Date because the two names differ only in their prefix.
                // Date alone would not match "ISODate", but order still matters for any name that
                // is a prefix of another.
                res = parseIsoDate();
            } else if (jsonText.startsWith("Date", offset)) {
                res = parseDate();
            } else if (jsonText.startsWith("UUID", offset)) {
                res = parseUUID();
            } else if (jsonTextLowerCase.startsWith("true")) {
                offset += "true".length();
                res = true;
            } else if (jsonTextLowerCase.startsWith("false")) {
                offset += "false".length();
                res = false;
            } else if (jsonTextLowerCase.startsWith("null")) {
                offset += "null".length();
                explicitNullValue = true;
            } else if (jsonTextLowerCase.startsWith("nan")) {
                offset += "nan".length();
                res = Double.NaN;
            } else if (jsonTextLowerCase.startsWith("infinity")) {
                // "infinity" is tested before "-infinity", but the two cannot clash because a
                // leading '-' never matches "infinity". A '-' that is not followed by infinity
                // falls through to number parsing.
                offset += "infinity".length();
                res = Double.POSITIVE_INFINITY;
            } else if (jsonTextLowerCase.startsWith("-infinity")) {
                offset += "-infinity".length();
                res = Double.NEGATIVE_INFINITY;
            } else if (jsonText.startsWith("MinKey", offset)) {
                offset += "MinKey".length();
                res = new MinKey();
            } else if (jsonText.startsWith("MaxKey", offset)) {
                offset += "MaxKey".length();
                res = new MaxKey();
            } else if (jsonText.startsWith("function", offset)) {
                // Just save the function as a plain JS body
                res = new Code(parseCode());
            } else if (jsonText.startsWith("Timestamp", offset)) {
                res = parseTimestamp();
            } else if (jsonText.startsWith("Symbol", offset)) {
                res = parseSymbol();
            } else if (jsonText.startsWith("DBRef", offset)) {
                res = parseDBRef();
            } else if (jsonText.startsWith("BinData", offset)) {
                res = parseBinary();
            } else if (jsonText.startsWith("CodeWScope", offset)) {
                try {
                    res = parseCodeWithScope();
                } catch (StackOverflowError ex) {
                    throw new JsonParseException("Scope too complex", offset, currLine + 1, offset - currLineOffset + 1);
                }
            } else if (c == '/') {
                // Parse the regular expression
                res = parseRegex();
            } else if (isNumeric(c)) {
                // Parse the number
                res = parseNumber();
            }

            // The value must be followed by one of the end markers
            moveToNextNonWhiteSpace();
            // At the end of the input no end marker is needed, so a truncated document is reported
            // later by the caller as unterminated rather than here.
            if (!isEOF() && endMarkers.indexOf(jsonText.charAt(offset)) == -1) {
                int errOffset = offset;
                int errLine = currLine;
                int errLineOffset = currLineOffset;
                // The cursor is moved to the next whitespace before throwing, while the error
                // still points at the first unexpected character saved above.
                moveToNextCharIn(getWhiteSpace());
                throw new JsonParseException("Unexpected character '" + jsonText.charAt(errOffset) + "'", errOffset, errLine + 1, errOffset - errLineOffset + 1);
            }
        }
        // An unrecognized token leaves res null, so it is reported as a missing value at the
        // position where the value started. Only a literal null is allowed to give a null value.
        if (res == null && !explicitNullValue)
            throw new JsonParseException("Key without a value detected", startValuePos, startValLine + 1, startValuePos - startValLineOffset + 1);
        return res;
    }

    /**
     * Parses an instance of {@link org.bson.types.Binary} using the given
     * text buffer. The buffer should start with "BinData" and contain a single binary
     * object, with comment detection disabled.
     *
     * @param bin The text buffer with the binary object
     * @return The Binary object
     * @throws JsonParseException if there is a parsing error
     */
    public Binary parseBinary(String bin) throws JsonParseException {
        // The standalone entry points reset all tokenizer state, so they can be called on a parser
        // that was left mid-parse by an earlier error.
        openObjectStack = new ArrayList<>();
        jsonText = bin;
        offset = 0;
        isInsideString = 0;
        isInsideLineComment = false;
        isInsideBlockComment = false;
        isDetectComments = false;
        currLine = 0;
        currLineOffset = 0;
        return parseBinary();
    }

    /**
     * Parses and returns a {@link Binary} object. Assumes that the current offset is pointing
     * to "BinData". Moves right <tt>offset</tt> up to and including the closing ')'
     * of BinData.
     *
     * @return the parsed Binary object
     * @throws JsonParseException if there is any parsing error.
     */
    protected Binary parseBinary() throws JsonParseException {
        // The caller is expected to have matched "BinData" at the current offset. The keyword is
        // skipped without a check, and the same holds for the other type parsers.
        offset += "BinData".length();
        moveToNextNonWhiteSpace();
        if (!isEOF() && jsonText.charAt(offset) == '(') {
            moveRight();
            int lastOffset = offset;
            int lastLine = currLine;
            int lastLineOffset = currLineOffset;
            String sType = parseArgument().value;
            // The first argument must be followed by a comma, so a call with only a type and no
            // data is rejected.
            moveToNextNonWhiteSpace();
            if (!isEOF() && jsonText.charAt(offset) == ',') {
                // Only the low 8 bits of the type number are kept by the cast, for example 256
                // becomes 0 and 128 becomes -128.
                byte type = 0;
                try {
                    int intType = Integer.parseInt(sType);
                    type = (byte)intType;
                } catch (NumberFormatException e) {
                    throw new JsonParseException("BinData: first argument must be numeric and signals the binary type", lastOffset, lastLine + 1, lastOffset - lastLineOffset + 1);
                }
                moveRight();
                moveToNextNonWhiteSpace();
                if (isEOF())
                    throw new JsonParseException("BinData: expecting second argument", offset, currLine + 1, offset - currLineOffset + 1);
                // startsWith without an offset tests the start of the whole buffer, not the
                // current position, and the block is empty, so this check has no effect on
                // parsing.
                if (jsonText.startsWith("#BinDataRef_")) {
                    // Binary data references are not handled
                }
                lastOffset = offset;
                lastLine = currLine;
                lastLineOffset = currLineOffset;
                ParsedArgument valueArg = parseArgument();
                String sBinData = valueArg.value;
                moveToNextNonWhiteSpace();
                if (isEOF())
                    throw new JsonParseException("BinData: unexpected end of JSON text", offset, currLine + 1, offset - currLineOffset + 1);
                if (jsonText.charAt(offset) != ')') {
                    throw new JsonParseException("BinData: expecting closing ')'", offset, currLine + 1, offset - currLineOffset + 1);
                }
                // The closing ')' is consumed before decoding, so a decoding error is reported at
                // the start of the data argument.
                moveRight();
                byte[] binData;
                // A quoted second argument is decoded as base64, while an unquoted one is decoded
                // as hexadecimal. Guava's base16 takes only uppercase digits and an even count of
                // them.
                if (!valueArg.isString) {
                    // Assume hex
                    try {
                        binData = BaseEncoding.base16().decode(sBinData);
                    } catch (Exception e) {
                        throw new JsonParseException("BinData: invalid hexadecimal binary data", lastOffset, lastLine + 1, lastOffset - lastLineOffset + 1);
                    }
                } else {
                    // Assume base 64
                    try {
                        binData = BaseEncoding.base64().decode(sBinData);
                    } catch (Exception e) {
                        throw new JsonParseException("BinData: invalid binary data", lastOffset, lastLine + 1, lastOffset - lastLineOffset + 1);
                    }
                }
                return new Binary(type, binData);
            } else {
                throw new JsonParseException("BinData: expecting second argument", offset, currLine + 1, offset - currLineOffset + 1);
            }
        } else {
            throw new JsonParseException("Missing opening '(' of BinData", offset, currLine + 1, offset - currLineOffset + 1);
        }
    }

    /**
     * Parses the next token in the current buffer, assuming it's pointing to "DBRef". Moves right <tt>offset</tt>
     * up to and including the closing ')'.
     *
     * @return the DBRef object that was parsed
     * @throws JsonParseException if there is any error parsing a DBRef object
     */
    protected DBRef parseDBRef() throws JsonParseException {
        offset += "DBRef".length();
        moveToNextNonWhiteSpace();
        if (!isEOF() && jsonText.charAt(offset) == '(') {
            moveRight();
            // Let's parse the first argument: the collection
            String collection = parseArgument().value;
            // Now offset should be pointing at the comma
            moveToNextNonWhiteSpace();
            if (isEOF())
                throw new JsonParseException("Unexpected end of JSON text", offset, currLine + 1, offset - currLineOffset + 1);
            char c = jsonText.charAt(offset);
            if (c != ',')
                throw new JsonParseException("Missing id field in DBRef", offset, currLine + 1, offset - currLineOffset + 1);
            // Move to the next character
            moveRight();
            moveToNextNonWhiteSpace();
            if (isEOF())
                throw new JsonParseException("Expecting id value for DBRef", offset, currLine + 1, offset - currLineOffset + 1);
            c = jsonText.charAt(offset);
            if (c == '[' || c == ']')
                throw new JsonParseException("The id value cannot be an array", offset, currLine + 1, offset - currLineOffset + 1);
            Object idValue;
            // An object id is parsed as a nested top-level object, so its braces must balance
            // before the DBRef continues.
            if (c == '{') {
                int objStart = offset;
                int objStartLine = currLine;
                int objStartLineOffset = currLineOffset;
                try {
                    idValue = parseTopLevelObject();
                } catch (StackOverflowError ex) {
                    throw new JsonParseException("id object is too complex", objStart, objStartLine + 1, objStart - objStartLineOffset + 1);
                }
            } else {
                // The id is not attached to any parent, so a null parent and an empty name are
                // passed, and either ',' or ')' may end it.
                idValue = parseValue(null, "", ",)");
            }
            String dbName = null;
            moveToNextNonWhiteSpace();
            // After the id, either a ',' with a database name or the closing ')' must follow.
            if (isEOF())
                throw new JsonParseException("Unterminated DBRef", offset, currLine + 1, offset - currLineOffset + 1);
            c = jsonText.charAt(offset);
            if (c == ',') {
                // Move to next argument value and parse the database name
                moveRight();
                moveToNextNonWhiteSpace();
                if (isEOF())
                    throw new JsonParseException("Expecting database name for DBRef", offset, currLine + 1, offset - currLineOffset + 1);
                dbName = parseArgument().value;
                moveToNextNonWhiteSpace();
                if (isEOF())
                    throw new JsonParseException("Unterminated DBRef", offset, currLine + 1, offset - currLineOffset + 1);
                c = jsonText.charAt(offset);

            }
            if (c != ')')
                throw new JsonParseException("Unexpected character (expecting closing ')' of DBRef", offset, currLine + 1, offset - currLineOffset + 1);
            // The database argument is optional, and when it is missing no custom database is set
            // on the DBRef.
            DBRef dbRef = new DBRef(null, collection, idValue);
            if (dbName != null)
                dbRef.setCustomDatabase(dbName);
            moveRight();
            return dbRef;
        } else {
            throw new JsonParseException("Missing opening '(' of DBRef", offset, currLine + 1, offset - currLineOffset + 1);
        }
    }

    /**
     * Parses the next token in the current buffer, assuming it's pointing to "CodeWScope". Moves right <tt>offset</tt>
     * up to and including the closing ')'.
     *
     * @return the CodeWScope object that was parsed, with an empty scope if none is given
     * @throws JsonParseException if there is any syntax error
     */
    protected CodeWScope parseCodeWithScope() throws JsonParseException {
        offset += "CodeWScope".length();
        moveToNextNonWhiteSpace();
        if (!isEOF() && jsonText.charAt(offset) == '(') {
            moveRight();
            moveToNextNonWhiteSpace();
            if (isEOF() || !jsonText.startsWith("function", offset))
                throw new JsonParseException("Missing function declaration of CodeWScope", offset, currLine + 1, offset - currLineOffset + 1);
            String code = parseCode();
            moveToNextNonWhiteSpace();
            if (isEOF())
                throw new JsonParseException("Missing scope for CodeWScope", offset, currLine + 1, offset - currLineOffset + 1);
            char c = jsonText.charAt(offset);
            // After the code, a ',' introduces the scope object, while a ')' right away gives an
            // empty scope.
            if (c == ',') {
                moveRight();
            } else if (c == ')') {
                // empty scope
                moveRight();
                return new CodeWScope(code, new BasicBSONObject());
            } else {
                throw new JsonParseException("Missing scope for CodeWScope", offset, currLine + 1, offset - currLineOffset + 1);
            }
            int lastOffset = offset;
            int lastLine = currLine;
            int lastLineOffset = currLineOffset;
            Object scopeObject = parseTopLevelObject();
            // The scope may come back as a converted export-format value. Only a BSONObject is
            // accepted as the scope.
            if (!(scopeObject instanceof BSONObject))
                throw new JsonParseException("Scope must be a JSON object", lastOffset, lastLine + 1, lastOffset - lastLineOffset + 1);
            BSONObject scope = (BSONObject)scopeObject;
            moveToNextNonWhiteSpace();
            if (!isEOF() && jsonText.charAt(offset) == ')') {
                moveRight();
                return new CodeWScope(code, scope);
            } else {
                throw new JsonParseException("Missing closing ')' of CodeWScope", offset, currLine + 1, offset - currLineOffset + 1);
            }
        } else {
            throw new JsonParseException("Missing opening '(' of CodeWScope", offset, currLine + 1, offset - currLineOffset + 1);
        }
    }

    /**
     * Parses and returns a UUID object starting from the next token in the current buffer, assuming
     * it's pointing to "UUID".
     *
     * @return a Binary of subtype 3 holding the UUID
     * @throws JsonParseException if there is a syntax error in the format of the UUID
     */
    protected Binary parseUUID() throws JsonParseException {
        offset += "UUID".length();
        moveToNextNonWhiteSpace();
        if (!isEOF() && jsonText.charAt(offset) == '(') {
            moveRight();
            moveToNextNonWhiteSpace();
            int lastOffset = offset;
            int lastLine = currLine;
            int lastLineOffset = currLineOffset;
            List<String> params = parseFunctionArguments();
            // Exactly one argument is allowed. The error offset points one character back, at the
            // last character the argument reader consumed.
            if (params.size() == 0 || params.size() > 1)
                throw new JsonParseException("Illegal number of arguments for UUID", offset - 1, currLine + 1, offset - currLineOffset + 1);
            String hexUUID = params.get(0);
            // The length is checked first so a clear message is given before the formatter sees
            // the text. The formatter's IllegalArgumentException for non-hex digits gives the same
            // message.
            if (hexUUID.length() != 32)
                throw new JsonParseException("UUID must be 32-digit hex", lastOffset, lastLine + 1, lastOffset - lastLineOffset + 1);
            try {
                // Subtype 3 is the BSON binary subtype used for UUIDs in the legacy byte order.
                return new Binary((byte)3, uuidFormatter.fromString(hexUUID));
            } catch (IllegalArgumentException ex) {
                throw new JsonParseException("UUID must be 32-digit hex", lastOffset, lastLine + 1, lastOffset - lastLineOffset + 1);
            }
        } else {
            throw new JsonParseException("Missing opening '(')", offset, currLine + 1, offset - currLineOffset + 1);
        }
    }

    /**
     * Parses the given string as a regular expression and returns the corresponding Pattern.
     * It assumes that the string is in the form /pattern/flags, where flags may be omitted.
     * If the string doesn't represent a regular expression or if there is a parse error, a JsonParseException
     * is thrown.
     *
     * @param regex  the JSON representation of a regular expression
     * @return the corresponding Pattern
     * @throws JsonParseException if there is any error while parsing the pattern or flags
     */
    public Pattern parseRegex(String regex) throws JsonParseException {
        openObjectStack = new ArrayList<>();
        jsonText = regex;
        offset = 0;
        isInsideString = 0;
        isInsideLineComment = false;
        isInsideBlockComment = false;
        isDetectComments = false;
        currLineOffset = 0;
        currLine = 0;
        return parseRegex();
    }

    /**
     * Parses the next token in the current buffer, assuming it's pointing to "Timestamp".
     *
     * @return a Timestamp value
     * @throws JsonParseException if there is any problem while parsing the Timestamp
     */
    protected BSONTimestamp parseTimestamp() throws JsonParseException {
        offset += "Timestamp".length();
        moveToNextNonWhiteSpace();
        if (!isEOF() && jsonText.charAt(offset) == '(') {
            int time = 0, inc = 0;
            // Skip over opening parenthesis
            moveRight();
            List<String> params = parseFunctionArguments();
            // An empty argument list gives a BSONTimestamp with its own default values, and a
            // single argument gives an increment of 0.
            if (params.size() == 0)
                // Use default values
                return new BSONTimestamp();
            if (params.size() > 2)
                throw new JsonParseException("Too many parameters", offset - 1, currLine + 1, offset - currLineOffset + 1);
            try {
                // Both components must fit in an int, and Integer.parseInt rejects decimals, signs
                // other than a leading '-' or '+', and surrounding spaces left in the argument.
                time = Integer.parseInt(params.get(0));
            } catch (NumberFormatException ex) {
                throw new JsonParseException("Bad number for Timestamp", offset - 1, currLine + 1, offset - currLineOffset + 1);
            }
            if (params.size() == 1) {
                return new BSONTimestamp(time, 0);
            }
            try {
                inc = Integer.parseInt(params.get(1));
            } catch (NumberFormatException ex) {
                throw new JsonParseException("Bad number for the inc component of the Timestamp", offset - 1, currLine + 1, offset - currLineOffset + 1);
            }
            return new BSONTimestamp(time, inc);

        } else {
            throw new JsonParseException("Expecting a '(' for Timestamp", offset, currLine + 1, offset - currLineOffset + 1);
        }
    }

    /**
     * Parses the next token in the current buffer, assuming it's pointing to "ObjectId". Moves right <tt>offset</tt>
     * past the arguments.
     *
     * @return the ObjectId that was parsed, a new ObjectId if no argument is given
     * @throws JsonParseException if there is any error parsing the ObjectId
     */
    protected ObjectId parseObjectId() throws JsonParseException {
        offset += "ObjectId".length();
        moveToNextNonWhiteSpace();
        if (!isEOF() && jsonText.charAt(offset) == '(') {
            moveRight();
            int startPos = offset;
            int startLine = currLine;
            int startLineOffset = currLineOffset;
            List<String> params = parseFunctionArguments();
            // With no argument a fresh ObjectId is generated, so the same text yields a different
            // id on each parse.
            if (params.size() == 0)
                return new ObjectId();
            if (params.size() > 1)
                throw new JsonParseException("Too many parameters", offset - 1, currLine + 1, offset - currLineOffset + 1);
            try {
                return new ObjectId(params.get(0));
            } catch (IllegalArgumentException ex) {
                throw new JsonParseException("Illegal ObjectId", startPos, startLine + 1, startPos - startLineOffset + 1);
            }
        } else {
            throw new JsonParseException("Expecting a '(' for ObjectId", offset, currLine + 1, offset - currLineOffset + 1);
        }
    }

    /**
     * Parses the next token in the current buffer, assuming it's pointing to "Symbol". Moves right <tt>offset</tt>
     * up to and including the closing ')'.
     *
     * @return the Symbol object that was parsed
     * @throws JsonParseException if there is any error parsing the Symbol
     */
    protected Symbol parseSymbol() throws JsonParseException {
        offset += "Symbol".length();
        moveToNextNonWhiteSpace();
        if (!isEOF() && jsonText.charAt(offset) == '(') {
            moveRight();
            int prevOffset = offset;
            int prevLine = currLine;
            int prevLineOffset = currLineOffset;
            moveToNextNonWhiteSpace();
            if (isEOF())
                throw new JsonParseException("Unterminated Symbol", prevOffset, prevLine + 1, prevOffset - prevLineOffset + 1);
            // Only double quotes are accepted for a Symbol, although parseValue also accepts
            // single-quoted strings.
            if (jsonText.charAt(offset) != '"')
                throw new JsonParseException("Missing opening \" for Symbol", offset, currLine + 1, offset - currLineOffset + 1);
            String symbol = parseString();
            moveToNextNonWhiteSpace();
            if (!isEOF() && jsonText.charAt(offset) == ')') {
                moveRight();
                return new Symbol(symbol);
            } else {
                throw new JsonParseException("Missing closing ')' for Symbol", offset, currLine + 1, offset - currLineOffset + 1);
            }
        } else {
            throw new JsonParseException("Expecting a '(' for Symbol", offset, currLine + 1, offset - currLineOffset + 1);
        }
    }

}
