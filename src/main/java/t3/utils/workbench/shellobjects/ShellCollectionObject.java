/*
 * Exposes a MongoDB collection to workbench scripts through methods shaped like shell collection
 * methods, and runs them on the driver's DBCollection. Script arguments become driver types
 * through WorkbenchUtils.convert, with WorkbenchUtils.UNDEFINED marking an argument the script
 * left out, and results go back through WorkbenchUtils.emit. find returns a ShellCursorObject
 * whose parent is a copy of this object that carries the find call, so the cursor chain can reach
 * its query; the object the script holds has no parent and no method call. Short overloads pass
 * UNDEFINED for the missing arguments and hand off to the longest form.
 */
package t3.utils.workbench.shellobjects;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.InsertOptions;
import com.mongodb.MapReduceCommand;
import com.mongodb.MapReduceOutput;

import java.util.List;

import javax.script.Invocable;
import javax.script.ScriptEngine;

import org.bson.types.BasicBSONList;
import org.pmw.tinylog.Logger;

import t3.utils.MongoChef;

public class ShellCollectionObject extends ShellMethodCallable {
    private final String collectionName;
    private final DBCollection collection;
    private final DB db;
    private final ScriptEngine scriptEngine;
    private final Invocable invocable;
    /**
     * The find call that a copy of this collection object carries as the root of a cursor chain;
     * null on the object the script holds.
     */
    private final ShellMethodCall methodCall;

    /**
     * With a null db the collection stays null, so the methods that reach the driver need a
     * non-null db.
     */
    public ShellCollectionObject(String collectionName, DB db, ScriptEngine scriptEngine) {
        this.collectionName = collectionName;
        this.db = db;
        this.collection = db == null ? null : db.getCollection(collectionName);
        this.scriptEngine = scriptEngine;
        this.invocable = (Invocable) scriptEngine;
        this.methodCall = null;
    }

    /**
     * The copy shares the driver collection and engine with its source; only the recorded method
     * call differs.
     */
    private ShellCollectionObject(ShellCollectionObject collectionObject, ShellMethodCall methodCall) {
        this.collectionName = collectionObject.collectionName;
        this.db = collectionObject.db;
        this.collection = collectionObject.collection;
        this.scriptEngine = collectionObject.scriptEngine;
        this.invocable = collectionObject.invocable;
        this.methodCall = methodCall;
    }

    /**
     * The name of the collection, which a cursor chain started here runs on.
     */
    public String getCollectionName() {
        return collectionName;
    }

    @Override
    ShellMethodCallable getParent() {
        return null;
    }

    @Override
    ShellMethodCall getMethodCall() {
        return this.methodCall;
    }

    public Object aggregate(Object pipeline) {
        return this.aggregate(pipeline, WorkbenchUtils.UNDEFINED);
    }

    /**
     * When pipeline converts to a list, options is an options document. Otherwise pipeline is
     * taken as the first stage and options and the extra arguments as further stages. For example,
     * aggregate({$match: m}, {$group: g}) runs a two-stage pipeline with no options, so options
     * can only be set when the stages come as an array.
     */
    public Object aggregate(Object pipeline, Object options, Object... ignored) {
        Object convPipeline = WorkbenchUtils.convert(pipeline, "pipeline", ImmutableSet.of(DBObject.class, List.class), this.invocable);
        BasicBSONList list = null;
        DBObject convOptions = null;
        if (!(convPipeline instanceof List)) {
            // Stages given as separate arguments instead of an array: collect them into one pipeline
            list = new BasicBSONList();
            list.add(convPipeline);
            // Extra arguments are read as stages only when a second stage is present.
            if (!WorkbenchUtils.UNDEFINED.equals(options)) {
                list.add(WorkbenchUtils.convert(options, "pipeline", ImmutableSet.of(DBObject.class), this.invocable));
                for (Object other : ignored) {
                    list.add(WorkbenchUtils.convert(other, "pipeline", ImmutableSet.of(DBObject.class), this.invocable));
                }
            }
            convPipeline = list;
        } else if (!WorkbenchUtils.UNDEFINED.equals(options)) {
            convOptions = (DBObject) WorkbenchUtils.convert(options, "options", ImmutableSet.of(DBObject.class), this.invocable);
        }
        List listPipeline = (List) convPipeline;
        // Without options, the driver's output form is used and its results are iterated.
        if (convOptions == null) {
            return new ShellBasicCursorObject(this.collection.aggregate(listPipeline).results().iterator(), this.scriptEngine);
        }
        AggregationOptions.Builder aggregationOptionsBuilder = AggregationOptions.builder();
        boolean doExplain = false;
        // Only Boolean.TRUE turns on explain; a value of another type fails the cast with
        // ClassCastException.
        if (convOptions.containsField("explain")) {
            Boolean explain = (Boolean) convOptions.get("explain");
            if (Boolean.TRUE.equals(explain)) {
                doExplain = true;
            }
        }
        if (convOptions.containsField("allowDiskUse")) {
            aggregationOptionsBuilder.allowDiskUse((Boolean) convOptions.get("allowDiskUse"));
        }
        if (convOptions.containsField("cursor")) {
            Object cursor = convOptions.get("cursor");
            // batchSize is read only from inside a cursor sub-document and must convert to an
            // Integer for the cast to pass.
            if (cursor instanceof DBObject && ((DBObject) cursor).containsField("batchSize")) {
                aggregationOptionsBuilder.batchSize((Integer) ((DBObject) cursor).get("batchSize"));
            }
        }
        if (doExplain) {
            // Explain returns the emitted command result instead of a cursor, and it still carries
            // allowDiskUse and batchSize.
            CommandResult commandResult = this.collection.explainAggregate(listPipeline, aggregationOptionsBuilder.build());
            return WorkbenchUtils.emit(commandResult, "aggregate", this.invocable);
        }
        // The driver's Cursor is itself an iterator of DBObject, so it is wrapped directly.
        return new ShellBasicCursorObject(this.collection.aggregate(listPipeline, aggregationOptionsBuilder.build()), this.scriptEngine);
    }

    public Integer count() {
        return this.count(WorkbenchUtils.UNDEFINED);
    }

    public Integer count(Object query, Object... ignored) {
        // Counting goes through find, so the criteria act as a filter, and omitted criteria count
        // every document.
        return this.find(query).count();
    }

    public Integer copyTo(Object newCollectionName, Object... ignored) {
        throw new UnsupportedOperationException("The collection method 'copyTo' is currently not supported in the workbench. " + MongoChef.getAppName() + " offers flexible copying facilities that maintain type fidelity with the Import and Export features.");
    }

    public void createIndex(Object keys) {
        this.createIndex(keys, WorkbenchUtils.UNDEFINED);
    }

    public void createIndex(Object keys, Object options, Object... ignored) {
        DBObject convKeys = (DBObject) WorkbenchUtils.convert(keys, "keys", ImmutableSet.of(DBObject.class), this.invocable);
        if (WorkbenchUtils.UNDEFINED.equals(options)) {
            this.collection.createIndex(convKeys);
        } else {
            DBObject convOptions = (DBObject) WorkbenchUtils.convert(options, "options", ImmutableSet.of(DBObject.class), this.invocable);
            this.collection.createIndex(convKeys, convOptions);
        }
    }

    /**
     * The server reports the size as an int, a long or a double.
     */
    public Long dataSize(Object... ignored) {
        return ((Number) this.collection.getStats().get("size")).longValue();
    }

    public Object distinct(Object field) {
        return this.distinct(field, WorkbenchUtils.UNDEFINED);
    }

    /**
     * The field must convert to a String; with an omitted query every document is considered.
     */
    public Object distinct(Object field, Object query, Object... ignored) {
        String convField = (String) WorkbenchUtils.convert(field, "field", ImmutableSet.of(String.class), this.invocable);
        if (WorkbenchUtils.UNDEFINED.equals(query)) {
            List<?> result = this.collection.distinct(convField);
            return WorkbenchUtils.emit(result, "distinct", this.invocable);
        }
        DBObject convQuery = (DBObject) WorkbenchUtils.convert(query, "query", ImmutableSet.of(DBObject.class), this.invocable);
        List<?> result = this.collection.distinct(convField, convQuery);
        return WorkbenchUtils.emit(result, "distinct", this.invocable);
    }

    public Boolean drop(Object... ignored) {
        // Unlike most methods here, drop refuses extra arguments instead of ignoring them.
        if (ignored != null && ignored.length > 0) {
            throw new IllegalArgumentException("The collection method 'drop' takes no arguments.");
        }
        // A missing collection returns false without calling drop, and an existing one returns
        // true after it is dropped.
        if (!this.collection.getDB().collectionExists(this.collection.getName())) {
            return false;
        }
        this.collection.drop();
        return true;
    }

    public void dropIndex(Object index, Object... ignored) {
        // The index is given either by name or by its key document, and the driver method is
        // chosen to match.
        Object convIndex = WorkbenchUtils.convert(index, "index", ImmutableSet.of(String.class, DBObject.class), this.invocable);
        if (convIndex instanceof String) {
            this.collection.dropIndex((String) convIndex);
        } else {
            this.collection.dropIndex((DBObject) convIndex);
        }
    }

    public void dropIndexes(Object... ignored) {
        if (ignored != null && ignored.length > 0) {
            throw new IllegalArgumentException("The collection method 'dropIndexes' takes no arguments.");
        }
        this.collection.dropIndexes();
    }

    public void ensureIndex(Object keys) {
        this.ensureIndex(keys, WorkbenchUtils.UNDEFINED);
    }

    public void ensureIndex(Object keys, Object options, Object... ignored) {
        // ensureIndex is the same as createIndex, and the extra arguments are passed along.
        this.createIndex(keys, options, ignored);
    }

    public void explain(Object... ignored) {
        throw new UnsupportedOperationException("The collection method 'explain' is currently not supported in the workbench. Alternatively, you could use the cursor method 'explain' or use the " + MongoChef.getAppName() + " shell mode instead.");
    }

    public ShellCursorObject find() {
        return this.find(WorkbenchUtils.UNDEFINED, WorkbenchUtils.UNDEFINED);
    }

    public ShellCursorObject find(Object criteria) {
        return this.find(criteria, WorkbenchUtils.UNDEFINED);
    }

    /**
     * Records the converted criteria and projection as the method call of a copy of this object
     * that becomes the cursor's parent, so the cursor can rebuild the query through its parent and
     * a later find does not change it.
     */
    public ShellCursorObject find(Object criteria, Object projection, Object... ignored) {
        // UNDEFINED is not null, so an omitted argument is still logged.
        Logger.debug("find called" + (criteria == null ? "" : "\n  with criteria " + criteria.getClass() + ": " + criteria) + (projection == null ? "" : "\n  and projection: " + projection.getClass() + ": " + projection) + ".");
        boolean criteriaIsUndefined = WorkbenchUtils.UNDEFINED.equals(criteria);
        DBObject objCriteria = null;
        if (!criteriaIsUndefined) {
            objCriteria = (DBObject) WorkbenchUtils.convert(criteria, "criteria", ImmutableSet.of(DBObject.class), this.invocable);
        }
        boolean projectionIsUndefined = WorkbenchUtils.UNDEFINED.equals(projection);
        DBObject objProjection = null;
        if (!projectionIsUndefined) {
            objProjection = (DBObject) WorkbenchUtils.convert(projection, "projection", ImmutableSet.of(DBObject.class), this.invocable);
        }
        // Picks the driver overload by which arguments were given. A projection with omitted
        // criteria passes null criteria, so find(undefined, {a: 1}) runs find(null, {a: 1}).
        DBCursor cursor = criteriaIsUndefined && projectionIsUndefined ? this.collection.find() : (projectionIsUndefined ? this.collection.find(objCriteria) : this.collection.find(objCriteria, objProjection));
        // A null entry stands for an argument the script left out.
        ShellMethodCall findCall = new ShellMethodCall("find", new Object[]{objCriteria, objProjection});
        // A fresh copy per find keeps each cursor's recorded call separate from later finds on
        // this object.
        return new ShellCursorObject(new ShellCollectionObject(this, findCall), cursor, this.scriptEngine);
    }

    public Object findAndModify(Object options, Object... ignored) {
        // Every setting comes from one options document. remove, new and upsert default to false
        // when absent; a missing query, sort, update or fields passes null to the driver.
        DBObject convOptions = (DBObject) WorkbenchUtils.convert(options, "options", ImmutableSet.of(DBObject.class), this.invocable);
        DBObject convQuery = (DBObject) convOptions.get("query");
        DBObject convSort = (DBObject) convOptions.get("sort");
        Boolean convRemove = convOptions.containsField("remove") ? (Boolean) convOptions.get("remove") : Boolean.valueOf(false);
        DBObject convUpdate = (DBObject) convOptions.get("update");
        Boolean convNew = convOptions.containsField("new") ? (Boolean) convOptions.get("new") : Boolean.valueOf(false);
        DBObject convFields = (DBObject) convOptions.get("fields");
        Boolean convUpsert = convOptions.containsField("upsert") ? (Boolean) convOptions.get("upsert") : Boolean.valueOf(false);
        DBObject result = this.collection.findAndModify(convQuery, convFields, convSort, convRemove, convUpdate, convNew, convUpsert);
        return WorkbenchUtils.emit(result, "findAndModify", this.invocable);
    }

    public Object findOne() {
        return this.findOne(WorkbenchUtils.UNDEFINED, WorkbenchUtils.UNDEFINED);
    }

    public Object findOne(Object criteria) {
        return this.findOne(criteria, WorkbenchUtils.UNDEFINED);
    }

    /**
     * findOne uses the same argument handling and overload choice as find, but returns one emitted
     * document instead of a cursor.
     */
    public Object findOne(Object criteria, Object projection, Object... ignored) {
        boolean criteriaIsUndefined = WorkbenchUtils.UNDEFINED.equals(criteria);
        DBObject objCriteria = null;
        if (!criteriaIsUndefined) {
            objCriteria = (DBObject) WorkbenchUtils.convert(criteria, "criteria", ImmutableSet.of(DBObject.class), this.invocable);
        }
        boolean projectionIsUndefined = WorkbenchUtils.UNDEFINED.equals(projection);
        DBObject objProjection = null;
        if (!projectionIsUndefined) {
            objProjection = (DBObject) WorkbenchUtils.convert(projection, "projection", ImmutableSet.of(DBObject.class), this.invocable);
        }
        DBObject result = criteriaIsUndefined && projectionIsUndefined ? this.collection.findOne() : (projectionIsUndefined ? this.collection.findOne(objCriteria) : this.collection.findOne(objCriteria, objProjection));
        return WorkbenchUtils.emit(result, "findOne", this.invocable);
    }

    public Object getIndexes(Object... ignored) {
        List result = this.collection.getIndexInfo();
        return WorkbenchUtils.emit(result, "getIndexes", this.invocable);
    }

    public void getShardDistribution(Object... ignored) {
    }

    public Object getShardVersion(Object... ignored) {
        return null;
    }

    public Object group(Object options, Object... ignored) {
        // reduce, keyf and finalize may be script functions; WorkbenchUtils.getCode turns them
        // into source text for the server.
        DBObject convOptions = (DBObject) WorkbenchUtils.convert(options, "options", ImmutableSet.of(DBObject.class), this.invocable);
        DBObject convKey = (DBObject) convOptions.get("key");
        Object convReduce = convOptions.get("reduce");
        DBObject convInitial = (DBObject) convOptions.get("initial");
        Object convKeyf = convOptions.get("keyf");
        DBObject convCond = (DBObject) convOptions.get("cond");
        Object convFinalize = convOptions.get("finalize");
        String funcReduce = WorkbenchUtils.getCode(convReduce, "reduce", this.invocable);
        String funcFinalize = WorkbenchUtils.getCode(convFinalize, "finalize", this.invocable);
        DBObject result = null;
        // With keyf the key comes from a function, so a raw group command is built from $keyf and
        // $reduce; otherwise the key document goes to the driver's group helper.
        if (convKeyf != null) {
            String funcKeyf = WorkbenchUtils.getCode(convKeyf, "keyf", this.invocable);
            BasicDBObjectBuilder builder = BasicDBObjectBuilder.start().add("$keyf", funcKeyf).add("$reduce", funcReduce).add("initial", convInitial).add("cond", convCond);
            // finalize is added only when present, so it is left out of the command when it is not
            // given.
            if (funcFinalize != null) {
                builder.add("finalize", funcFinalize);
            }
            result = this.collection.group(builder.get());
        } else {
            result = this.collection.group(convKey, convCond, convInitial, funcReduce, funcFinalize);
        }
        return WorkbenchUtils.emit(result, "group", this.invocable);
    }

    public Object insert(Object document) {
        return this.insert(document, WorkbenchUtils.UNDEFINED);
    }

    public Object insert(Object document, Object options, Object... ignored) {
        boolean optionsIsUndefined = WorkbenchUtils.UNDEFINED.equals(options);
        DBObject convOptions = null;
        if (!optionsIsUndefined) {
            convOptions = (DBObject) WorkbenchUtils.convert(options, "options", ImmutableSet.of(DBObject.class), this.invocable);
        }
        Object convDocument = WorkbenchUtils.convert(document, "document", ImmutableSet.of(DBObject.class, List.class), this.invocable);
        // A single document is wrapped in a one-element list, so both forms reach the same insert
        // call.
        List<DBObject> documents = convDocument instanceof List ? (List<DBObject>) convDocument : Lists.newArrayList(new DBObject[]{(DBObject)convDocument});
        if (convOptions == null) {
            return WorkbenchUtils.emit(this.collection.insert(documents), "insert", this.invocable);
        }
        InsertOptions insertOptions = new InsertOptions();
        // ordered maps inversely to continueOnError: ordered false lets the insert go on past
        // failing documents, and an absent ordered keeps the driver default.
        Boolean ordered = (Boolean) convOptions.get("ordered");
        if (ordered != null) {
            insertOptions.continueOnError(!ordered.booleanValue());
        }
        return WorkbenchUtils.emit(this.collection.insert(documents, insertOptions), "insert", this.invocable);
    }

    public Boolean isCapped(Object... ignored) {
        return this.collection.isCapped();
    }

    public Object mapReduce(Object map, Object reduce) {
        return this.mapReduce(map, reduce, WorkbenchUtils.UNDEFINED);
    }

    /**
     * map and reduce accept any value, which getCode turns into function source.
     */
    public Object mapReduce(Object map, Object reduce, Object options, Object... ignored) {
        Object convMap = WorkbenchUtils.convert(map, "map", ImmutableSet.of(Object.class), this.invocable);
        String funcMap = WorkbenchUtils.getCode(convMap, "map", this.invocable);
        Object convReduce = WorkbenchUtils.convert(reduce, "reduce", ImmutableSet.of(Object.class), this.invocable);
        String funcReduce = WorkbenchUtils.getCode(convReduce, "reduce", this.invocable);
        boolean optionsIsUndefined = WorkbenchUtils.UNDEFINED.equals(options);
        DBObject convOptions = null;
        if (!optionsIsUndefined) {
            convOptions = (DBObject) WorkbenchUtils.convert(options, "options", ImmutableSet.of(DBObject.class), this.invocable);
        }
        MapReduceOutput result = null;
        // Without options the results are returned inline.
        if (convOptions == null) {
            // Without options there is no query, sort or finalize, and results are returned
            // inline.
            result = this.collection.mapReduce(new MapReduceCommand(this.collection, funcMap, funcReduce, null, MapReduceCommand.OutputType.INLINE, null));
        } else {
            Object convOut = convOptions.get("out");
            DBObject convQuery = (DBObject) convOptions.get("query");
            DBObject convSort = (DBObject) convOptions.get("sort");
            Object convFinalize = convOptions.get("finalize");
            DBObject convScope = (DBObject) convOptions.get("scope");
            Boolean convJsMode = (Boolean) convOptions.get("jsMode");
            Boolean convVerbose = (Boolean) convOptions.get("verbose");
            String funcFinalize = WorkbenchUtils.getCode(convFinalize, "finalize", this.invocable);
            String outputCollection = null;
            MapReduceCommand mapReduceCommand;
            // A string output replaces that collection, the default output mode of the driver.
            if (convOut instanceof String) {
                outputCollection = (String) convOut;
                mapReduceCommand = new MapReduceCommand(this.collection, funcMap, funcReduce, outputCollection, MapReduceCommand.OutputType.REPLACE, convQuery);
            } else {
                // Without an out document, or with none of the output types in it, the results are
                // returned inline.
                DBObject objOut = convOut == null ? new BasicDBObject() : (DBObject) convOut;
                MapReduceCommand.OutputType outputType = MapReduceCommand.OutputType.INLINE;
                // When several output keys are present, replace wins over merge, and merge wins
                // over reduce.
                if (objOut.containsField("replace")) {
                    outputType = MapReduceCommand.OutputType.REPLACE;
                    outputCollection = (String) objOut.get("replace");
                } else if (objOut.containsField("merge")) {
                    outputType = MapReduceCommand.OutputType.MERGE;
                    outputCollection = (String) objOut.get("merge");
                } else if (objOut.containsField("reduce")) {
                    outputType = MapReduceCommand.OutputType.REDUCE;
                    outputCollection = (String) objOut.get("reduce");
                }
                mapReduceCommand = new MapReduceCommand(this.collection, funcMap, funcReduce, outputCollection, outputType, convQuery);
            }
            // The driver leaves out of the command what is null here; verbose keeps its default.
            mapReduceCommand.setSort(convSort);
            mapReduceCommand.setFinalize(funcFinalize);
            // The driver takes scope as a Map, so the document is converted first.
            mapReduceCommand.setScope(convScope == null ? null : convScope.toMap());
            mapReduceCommand.setJsMode(convJsMode);
            if (convVerbose != null) {
                mapReduceCommand.setVerbose(convVerbose);
            }
            result = this.collection.mapReduce(mapReduceCommand);
        }
        // Returns the raw command result rather than a cursor over the output; for inline output
        // the results are in it.
        return WorkbenchUtils.emit(result.getCommandResult(), "mapReduce", this.invocable);
    }
}
