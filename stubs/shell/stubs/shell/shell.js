// Stand-in for the legacy mongo shell's JavaScript API, loaded by StandInShell: connect, db and its
// collections, cursors, and the printing of values in the legacy shell's JSON dialect. Every call runs
// against the server through mongo-java-driver 2.14.3; StandInShell passes itself in as __shell.
(function (global) {
    var shell = global.__shell;
    delete global.__shell;

    var JObjectId = Java.type("org.bson.types.ObjectId");
    var JLong = Java.type("java.lang.Long");
    var JDate = Java.type("java.util.Date");
    var JList = Java.type("java.util.List");
    var JBSONObject = Java.type("org.bson.BSONObject");
    var JBasicDBObject = Java.type("com.mongodb.BasicDBObject");
    var JBasicDBList = Java.type("com.mongodb.BasicDBList");
    var JBinary = Java.type("org.bson.types.Binary");
    var JTimestamp = Java.type("org.bson.types.BSONTimestamp");
    var JDBRef = Java.type("com.mongodb.DBRefBase");
    var JPattern = Java.type("java.util.regex.Pattern");
    var JAggregationOptions = Java.type("com.mongodb.AggregationOptions");
    var JBase64 = Java.type("java.util.Base64");
    var JString = Java.type("java.lang.String");

    var SHELL_BATCH_SIZE = 20;
    var LINE_WIDTH = 80;
    var lastCursor = null;

    // Values: JavaScript to BSON and back, and the legacy JSON dialect -----------------------------------

    function toBson(value) {
        if (value === undefined || value === null) {
            return null;
        }
        if (Java.isJavaObject(value)) {
            return value;
        }
        if (Array.isArray(value)) {
            var list = new JBasicDBList();
            value.forEach(function (element) {
                list.add(toBson(element));
            });
            return list;
        }
        if (value instanceof Date) {
            return new JDate(value.getTime());
        }
        if (value instanceof RegExp) {
            return JPattern.compile(value.source,
                    (value.ignoreCase ? JPattern.CASE_INSENSITIVE : 0) | (value.multiline ? JPattern.MULTILINE : 0));
        }
        if (typeof value === "object") {
            var document = new JBasicDBObject();
            Object.keys(value).forEach(function (key) {
                if (value[key] !== undefined && typeof value[key] !== "function") {
                    document.put(key, toBson(value[key]));
                }
            });
            return document;
        }
        return value;
    }

    function fromBson(value) {
        if (value === undefined || value === null) {
            return null;
        }
        if (value instanceof JList) {
            var array = [];
            for (var i = 0; i < value.size(); i++) {
                array.push(fromBson(value.get(i)));
            }
            return array;
        }
        if (value instanceof JBSONObject) {
            var object = {};
            value.keySet().forEach(function (key) {
                object[key] = fromBson(value.get(key));
            });
            return object;
        }
        if (value instanceof JDate) {
            return new Date(Number(value.getTime()));
        }
        if (value instanceof JPattern) {
            var flags = value.flags();
            return new RegExp(value.pattern(), ((flags & JPattern.CASE_INSENSITIVE) ? "i" : "") +
                    ((flags & JPattern.MULTILINE) ? "m" : ""));
        }
        return value;
    }

    // Formats a value; oneLine forces one line, multiLine forces one member per line, otherwise a
    // document or array takes one line when that fits LINE_WIDTH.
    function format(x, indent, oneLine, multiLine) {
        if (x === undefined) {
            return "undefined";
        }
        if (x === null) {
            return "null";
        }
        if (typeof x === "string") {
            return JSON.stringify(x);
        }
        if (typeof x !== "object") {
            return String(x);
        }
        if (x instanceof JObjectId) {
            return 'ObjectId("' + x.toHexString() + '")';
        }
        if (x instanceof JLong) {
            return Math.abs(x) < 9007199254740992 ? "NumberLong(" + x + ")" : 'NumberLong("' + x + '")';
        }
        if (x instanceof JBinary) {
            return "BinData(" + x.getType() + ',"' + JBase64.getEncoder().encodeToString(x.getData()) + '")';
        }
        if (x instanceof JTimestamp) {
            return "Timestamp(" + x.getTime() + ", " + x.getInc() + ")";
        }
        if (x instanceof JDBRef) {
            return 'DBRef("' + x.getRef() + '", ' + format(x.getId(), indent, true) + ")";
        }
        if (x instanceof Date) {
            return isNaN(x.getTime()) ? 'ISODate("Invalid Date")' : 'ISODate("' + x.toISOString() + '")';
        }
        if (x instanceof RegExp) {
            return String(x);
        }
        if (Java.isJavaObject(x)) {
            return JSON.stringify(String(x));
        }
        if (typeof x.tojson === "function") {
            return x.tojson(indent, oneLine);
        }
        var isArray = Array.isArray(x);
        var keys = isArray ? null : Object.keys(x);
        var count = isArray ? x.length : keys.length;
        var open = isArray ? "[" : "{", close = isArray ? "]" : "}";
        if (count === 0) {
            return open + " " + close;
        }
        var member = function (i, memberIndent, memberOneLine) {
            var value = format(isArray ? x[i] : x[keys[i]], memberIndent, memberOneLine, multiLine);
            return isArray ? value : JSON.stringify(keys[i]) + " : " + value;
        };
        var members = [], i;
        if (!multiLine) {
            for (i = 0; i < count; i++) {
                members.push(member(i, "", true));
            }
            var line = open + " " + members.join(", ") + " " + close;
            if (oneLine || indent.length + line.length <= LINE_WIDTH) {
                return line;
            }
            members = [];
        }
        var inner = indent + "\t";
        for (i = 0; i < count; i++) {
            members.push(inner + member(i, inner, false));
        }
        return open + "\n" + members.join(",\n") + "\n" + indent + close;
    }

    function tojson(x, indent, nolint) {
        return format(x, indent || "", nolint === true, false);
    }

    function text(value) {
        return typeof value === "object" && value !== null && Java.isJavaObject(value) ? tojson(value) : String(value);
    }

    function print() {
        shell.println(Array.prototype.map.call(arguments, text).join(" "));
    }

    function printjson(x) {
        print(tojson(x));
    }

    function ObjectId(hex) {
        return hex === undefined ? new JObjectId() : new JObjectId(String(hex));
    }

    function ISODate(isoDateString) {
        if (isoDateString === undefined) {
            return new Date();
        }
        var time = Date.parse(isoDateString);
        if (isNaN(time)) {
            throw new Error("invalid ISO date: " + isoDateString);
        }
        return new Date(time);
    }

    function NumberLong(value) {
        return JLong.valueOf(String(value === undefined ? 0 : value));
    }

    // Write results, printed as WriteResult({...}) or BulkWriteResult({...}) -----------------------------

    function defineResult(name) {
        var Result = function (fields) {
            var self = this;
            Object.keys(fields).forEach(function (key) {
                self[key] = fields[key];
            });
        };
        Result.prototype.tojson = function (indent, oneLine) {
            var self = this, fields = {};
            Object.keys(this).forEach(function (key) {
                fields[key] = self[key];
            });
            return name + "(" + format(fields, indent || "", oneLine, false) + ")";
        };
        Result.prototype.shellPrint = function () {
            print(this.tojson(""));
        };
        return Result;
    }

    var WriteResult = defineResult("WriteResult");
    var BulkWriteResult = defineResult("BulkWriteResult");

    // Runs a write command; one document gives a WriteResult, an array a BulkWriteResult.
    function write(collection, command, many, counts) {
        var reply = collection._db.runCommand(command);
        if (!reply.ok) {
            throw new Error("command failed: " + tojson(reply));
        }
        var errors = (reply.writeErrors || []).map(function (error) {
            return {index: error.index, code: error.code, errmsg: error.errmsg};
        });
        var upserted = reply.upserted || [];
        var fields = counts(reply.n || 0, reply.nModified || 0, upserted);
        if (many) {
            return new BulkWriteResult({writeErrors: errors, writeConcernErrors: [],
                nInserted: fields.nInserted || 0, nUpserted: fields.nUpserted || 0, nMatched: fields.nMatched || 0,
                nModified: fields.nModified || 0, nRemoved: fields.nRemoved || 0, upserted: upserted});
        }
        if (errors.length > 0) {
            fields.writeError = {code: errors[0].code, errmsg: errors[0].errmsg};
        }
        return new WriteResult(fields);
    }

    // Cursors ---------------------------------------------------------------------------------------------

    // A cursor over what open() returns (a Java iterator of documents), opened on first use.
    function Cursor(open) {
        Object.defineProperty(this, "_openCursor", {value: open});
        this._cursor = null;
        this._pretty = false;
    }

    Cursor.prototype._open = function () {
        if (this._cursor === null) {
            this._cursor = this._openCursor();
        }
        return this._cursor;
    };

    Cursor.prototype.hasNext = function () {
        return this._open().hasNext();
    };

    Cursor.prototype.next = function () {
        if (!this.hasNext()) {
            throw new Error("error hasNext: false");
        }
        return fromBson(this._open().next());
    };

    Cursor.prototype.forEach = function (callback) {
        while (this.hasNext()) {
            callback(this.next());
        }
    };

    Cursor.prototype.toArray = function () {
        var documents = [];
        this.forEach(function (document) {
            documents.push(document);
        });
        return documents;
    };

    Cursor.prototype.pretty = function () {
        this._pretty = true;
        return this;
    };

    // Prints the next SHELL_BATCH_SIZE documents, one per line (pretty: one member per line).
    Cursor.prototype.shellPrint = function () {
        for (var n = 0; n < SHELL_BATCH_SIZE && this.hasNext(); n++) {
            print(format(this.next(), "", !this._pretty, this._pretty));
        }
        lastCursor = this.hasNext() ? this : null;
        if (lastCursor !== null) {
            print('Type "it" for more');
        }
    };

    // The cursor of find(): sort, skip and limit apply until the query runs.
    function DBQuery(collection, query, fields) {
        var self = this;
        Cursor.call(this, function () {
            var cursor = collection._javaCollection().find(toBson(query || {}), toBson(fields));
            if (self._sort) {
                cursor = cursor.sort(toBson(self._sort));
            }
            return cursor.skip(self._skip).limit(self._limit);
        });
        this._collection = collection;
        this._query = query || {};
        this._sort = null;
        this._skip = 0;
        this._limit = 0;
    }

    DBQuery.prototype = Object.create(Cursor.prototype);
    DBQuery.prototype.constructor = DBQuery;

    ["sort", "skip", "limit"].forEach(function (modifier) {
        DBQuery.prototype[modifier] = function (value) {
            if (this._cursor !== null) {
                throw new Error("query already executed");
            }
            this["_" + modifier] = value;
            return this;
        };
    });

    DBQuery.prototype.count = function () {
        return this._collection.count(this._query);
    };

    // Mongo, DB and DBCollection -------------------------------------------------------------------------

    function Mongo(host) {
        this.host = host || "127.0.0.1:27017";
        Object.defineProperty(this, "_client", {value: shell.connect(this.host)});
    }

    Mongo.prototype.getDB = function (name) {
        return new DB(this, name);
    };

    Mongo.prototype.toString = function () {
        return "connection to " + this.host;
    };

    // Prints "connecting to: <url>" and returns the db the url names ("host:port/db", or a db name).
    function connect(url) {
        var slash = url.indexOf("/");
        print("connecting to: " + url);
        return new Mongo(slash < 0 ? undefined : url.substring(0, slash)).getDB(slash < 0 ? url : url.substring(slash + 1));
    }

    // Nashorn calls this hook for a missing property: db.orders and db.logs.daily are collections.
    function collectionsAsProperties(prototype, collection) {
        Object.defineProperty(prototype, "__noSuchProperty__", {value: collection});
    }

    function DB(mongo, name) {
        this._mongo = mongo;
        this._name = name;
        Object.defineProperty(this, "_javaDb", {value: mongo._client.getDB(name)});
    }

    collectionsAsProperties(DB.prototype, function (name) {
        return new DBCollection(this, name);
    });

    DB.prototype.getName = function () {
        return this._name;
    };

    DB.prototype.getMongo = function () {
        return this._mongo;
    };

    DB.prototype.getSiblingDB = function (name) {
        return new DB(this._mongo, name);
    };

    DB.prototype.getCollection = function (name) {
        return new DBCollection(this, name);
    };

    DB.prototype.getCollectionNames = function () {
        var names = [];
        this._javaDb.getCollectionNames().forEach(function (name) {
            names.push(String(name));
        });
        return names.sort();
    };

    DB.prototype.runCommand = function (command) {
        if (typeof command === "string") {
            var name = command;
            command = {};
            command[name] = 1;
        }
        var reply = fromBson(this._javaDb.command(toBson(command)));
        delete reply.serverUsed; // Added by the driver, not part of the server's reply.
        return reply;
    };

    DB.prototype.adminCommand = function (command) {
        return this.getSiblingDB("admin").runCommand(command);
    };

    DB.prototype.isMaster = function () {
        return this.runCommand({isMaster: 1});
    };

    DB.prototype.version = function () {
        return this.runCommand({buildinfo: 1}).version;
    };

    // Returns 1 when the server accepts the user and password, else prints the failure and returns 0.
    DB.prototype.auth = function (user, password) {
        try {
            if (this._javaDb.authenticate(user, new JString(String(password)).toCharArray())) {
                return 1;
            }
        } catch (e) {
            // Reported below as the legacy shell reports it.
        }
        print("Error: Authentication failed.");
        return 0;
    };

    DB.prototype.toString = DB.prototype.tojson = DB.prototype.getName;

    DB.prototype.shellPrint = function () {
        print(this._name);
    };

    function DBCollection(db, name) {
        this._db = db;
        this._shortName = name;
        this._fullName = db._name + "." + name;
    }

    collectionsAsProperties(DBCollection.prototype, function (name) {
        return new DBCollection(this._db, this._shortName + "." + name);
    });

    DBCollection.prototype._javaCollection = function () {
        return this._db._javaDb.getCollection(this._shortName);
    };

    DBCollection.prototype.find = function (query, fields) {
        return new DBQuery(this, query, fields);
    };

    DBCollection.prototype.findOne = function (query, fields) {
        return fromBson(this._javaCollection().findOne(toBson(query || {}), toBson(fields)));
    };

    DBCollection.prototype.count = function (query) {
        var reply = this._db.runCommand({count: this._shortName, query: query || {}});
        if (!reply.ok) {
            throw new Error("count failed: " + tojson(reply));
        }
        return Number(reply.n);
    };

    // Inserts a document or an array of documents, giving each an _id it lacks.
    DBCollection.prototype.insert = function (documents) {
        var many = Array.isArray(documents);
        var list = many ? documents : [documents];
        list.forEach(function (document) {
            if (document._id === undefined) {
                document._id = new ObjectId();
            }
        });
        return write(this, {insert: this._shortName, documents: list, ordered: true}, many, function (n) {
            return {nInserted: n};
        });
    };

    // update(query, update[, upsert[, multi]]) or update(query, update, {upsert: .., multi: ..}).
    DBCollection.prototype.update = function (query, update, upsert, multi) {
        var options = typeof upsert === "object" && upsert !== null ? upsert : {upsert: upsert, multi: multi};
        var command = {update: this._shortName, ordered: true,
            updates: [{q: query, u: update, upsert: !!options.upsert, multi: !!options.multi}]};
        return write(this, command, false, function (n, nModified, upserted) {
            var fields = {nMatched: n - upserted.length, nUpserted: upserted.length, nModified: nModified};
            if (upserted.length > 0) {
                fields._id = upserted[0]._id;
            }
            return fields;
        });
    };

    // remove(query[, justOne]) or remove(query, {justOne: ..}).
    DBCollection.prototype.remove = function (query, justOne) {
        if (query === undefined) {
            throw new Error("remove needs a query");
        }
        var one = typeof justOne === "object" && justOne !== null ? justOne.justOne : justOne;
        var command = {"delete": this._shortName, ordered: true, deletes: [{q: query, limit: one ? 1 : 0}]};
        return write(this, command, false, function (n) {
            return {nRemoved: n};
        });
    };

    // aggregate([stage, ...]) or aggregate(stage, ...): a cursor over the results.
    DBCollection.prototype.aggregate = function (pipeline) {
        if (Array.isArray(pipeline) && arguments.length > 1) {
            throw new Error("aggregate options are not supported by this shell");
        }
        var stages = toBson(Array.isArray(pipeline) ? pipeline : Array.prototype.slice.call(arguments));
        var javaCollection = this._javaCollection();
        return new Cursor(function () {
            return javaCollection.aggregate(stages,
                    JAggregationOptions.builder().outputMode(JAggregationOptions.OutputMode.CURSOR).build());
        });
    };

    DBCollection.prototype.getName = function () {
        return this._shortName;
    };

    DBCollection.prototype.toString = DBCollection.prototype.tojson = function () {
        return this._fullName;
    };

    DBCollection.prototype.shellPrint = function () {
        print(this._fullName);
    };

    // What StandInShell calls: statements, shell commands ------------------------------------------------

    function errorText(e) {
        if (e instanceof java.lang.Throwable) {
            return "E QUERY    [thread1] Error: " + e.getMessage();
        }
        if (!(e instanceof Error)) {
            return "uncaught exception: " + text(e);
        }
        var where = /^<eval>:(\d+):(\d+) ([^\n]*)/.exec(e.message);
        return "E QUERY    [thread1] " + e.name + ": " + (where ? where[3] + " @(shell):" + where[1] + ":" + where[2] : e.message);
    }

    // Runs a statement in the global scope and prints its value.
    function run(code) {
        try {
            var value = (0, eval)(code);
            if (value === undefined) {
                return;
            }
            if (value !== null && typeof value === "object" && typeof value.shellPrint === "function") {
                value.shellPrint();
            } else {
                print(typeof value === "string" ? value : tojson(value));
            }
        } catch (e) {
            print(errorText(e));
        }
    }

    function shellCommand(command, argument) {
        try {
            if (command === "use") {
                global.db = global.db.getSiblingDB(argument);
                print("switched to db " + argument);
            } else if (command === "it") {
                if (lastCursor === null) {
                    print("no cursor");
                } else {
                    lastCursor.shellPrint();
                }
            } else if (argument === "dbs" || argument === "databases") {
                var databases = global.db.adminCommand({listDatabases: 1}).databases;
                var width = Math.max.apply(null, databases.map(function (database) {
                    return database.name.length;
                }));
                databases.forEach(function (database) {
                    var size = Number(database.sizeOnDisk || 0) / (1024 * 1024 * 1024);
                    print(database.name + new Array(width - database.name.length + 1).join(" ") + "  " +
                            (database.empty ? "(empty)" : size.toFixed(3) + "GB"));
                });
            } else if (argument === "collections" || argument === "tables") {
                global.db.getCollectionNames().forEach(function (name) {
                    print(name);
                });
            } else {
                throw new Error("don't know how to show [" + argument + "]");
            }
        } catch (e) {
            print(errorText(e));
        }
    }

    var api = {
        connect: connect, Mongo: Mongo, DB: DB, DBCollection: DBCollection, DBQuery: DBQuery,
        ObjectId: ObjectId, ISODate: ISODate, NumberLong: NumberLong, WriteResult: WriteResult,
        BulkWriteResult: BulkWriteResult, print: print, printjson: printjson, tojson: tojson
    };
    Object.keys(api).forEach(function (name) {
        global[name] = api[name];
    });
    Object.defineProperty(global, "__run", {value: run});
    Object.defineProperty(global, "__shellCommand", {value: shellCommand});
})(this);
