/*
 * Runs once in each workbench session's engine before any user script. WorkbenchSession fills the
 * placeholders: the two type names and the engine and connection globals are random identifiers,
 * and the database name is the content of a string literal.
 *
 * The Java side calls the __3T__ functions below: __3T__convert turns script values into driver
 * values, __3T__emit turns driver results into script values, __3T__apply and __3T__from run a
 * script function and build a script array, __3T__isJavaScriptObject tells a script document or
 * array from anything else. Cursor objects are handed to scripts as the Java objects themselves.
 */

var __3T__SHELL_DB_OBJECT_JS_TYPE_NAME__ = Java.type("__3T__SHELL_DB_OBJECT_CLASS_NAME__");

// Nothing in this script needs the collection type; db.<name> returns its objects.
var __3T__SHELL_COLLECTION_OBJECT_JS_TYPE_NAME__ = Java.type("__3T__SHELL_COLLECTION_OBJECT_CLASS_NAME__");

var __3T__types = {
    UNDEFINED: Java.type("t3.utils.workbench.shellobjects.WorkbenchUtils").UNDEFINED,
    BasicDBObject: Java.type("com.mongodb.BasicDBObject"),
    BasicDBList: Java.type("com.mongodb.BasicDBList"),
    DBObject: Java.type("com.mongodb.DBObject"),
    List: Java.type("java.util.List"),
    Set: Java.type("java.util.Set"),
    Date: Java.type("java.util.Date"),
    Pattern: Java.type("java.util.regex.Pattern"),
    ObjectId: Java.type("org.bson.types.ObjectId"),
    Long: Java.type("java.lang.Long")
};

/**
 * Script value to driver value: documents become BasicDBObjects and arrays BasicDBLists, converted
 * all the way down; Date and RegExp become java.util.Date and Pattern; strings, numbers, booleans,
 * functions and Java objects stay as they are; undefined and an omitted argument become null.
 */
function __3T__convert(value) {
    if (value === undefined || value === null || value === __3T__types.UNDEFINED) {
        return null;
    }
    if (typeof value !== "object" || Java.isJavaObject(value)) {
        return value;
    }
    if (Array.isArray(value)) {
        var list = new __3T__types.BasicDBList();
        for (var i = 0; i < value.length; i++) {
            list.add(__3T__convert(value[i]));
        }
        return list;
    }
    if (value instanceof Date) {
        return new __3T__types.Date(value.getTime());
    }
    if (value instanceof RegExp) {
        var flags = (value.ignoreCase ? __3T__types.Pattern.CASE_INSENSITIVE : 0) | (value.multiline ? __3T__types.Pattern.MULTILINE : 0);
        return __3T__types.Pattern.compile(value.source, flags);
    }
    var obj = new __3T__types.BasicDBObject();
    for (var key in value) {
        if (value.hasOwnProperty(key)) {
            obj.put(key, __3T__convert(value[key]));
        }
    }
    return obj;
}

/**
 * Driver value to script value: DBObjects become script objects and Lists and Sets arrays, all the
 * way down; everything else (ObjectId, Long, Date, WriteResult, ...) stays a Java object, so that
 * __3T__convert gives the same BSON values back.
 */
function __3T__emit(value) {
    if (value instanceof __3T__types.List || value instanceof __3T__types.Set) {
        var array = [];
        for each (var element in value) {
            array.push(__3T__emit(element));
        }
        return array;
    }
    if (value instanceof __3T__types.DBObject) {
        var obj = {};
        for each (var key in value.keySet()) {
            obj[key] = __3T__emit(value.get(key));
        }
        return obj;
    }
    return value;
}

function __3T__apply(fn, arg) {
    return fn(arg);
}

function __3T__from(javaList) {
    return Java.from(javaList);
}

function __3T__isJavaScriptObject(value) {
    return value !== null && value !== undefined && !Java.isJavaObject(value)
        && (Array.isArray(value) || Object.prototype.toString.call(value) === "[object Object]");
}

/**
 * The database of the session: db.getCollection(name), db.getCollectionNames() and db.stats()
 * forward to the Java object, and any other property, as in db.orders, names a collection.
 */
var db = (function () {
    var javaDb = new __3T__SHELL_DB_OBJECT_JS_TYPE_NAME__("__3T__INITIAL_DATABASE_NAME__", __3T__SHELL_CONNECTION_OBJECT_NAME__, __3T__SCRIPT_ENGINE_OBJECT_NAME__);
    return Object.create({
        getCollection: function (name) {
            return javaDb.getCollection(name);
        },
        getCollectionNames: function () {
            return javaDb.getCollectionNames();
        },
        stats: function () {
            return javaDb.stats();
        },
        __noSuchProperty__: function (name) {
            return javaDb.getCollection(name);
        }
    });
})();

//
// Constructors of the BSON values that have no script literal, as in the mongo shell
//

function ObjectId(hex) {
    return hex === undefined ? new __3T__types.ObjectId() : new __3T__types.ObjectId(hex);
}

function ISODate(text) {
    return text === undefined ? new Date() : new Date(text);
}

function NumberLong(value) {
    return __3T__types.Long.valueOf(String(value));
}

function NumberInt(value) {
    return parseInt(value, 10) | 0;
}
