package t3.utils.workbench.shellobjects;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.script.Invocable;
import javax.script.ScriptEngine;

import t3.utils.MongoChef;

/**
 * Each chainable cursor method records its call on this node and returns a new child node, so the
 * chain from a child back to the root lists the calls in order. All nodes share one DBCursor, so
 * every call also changes the cursor seen by earlier nodes.
 */
public class ShellCursorObject extends ShellMethodCallable {

    private final ShellMethodCallable parent;
    private final DBCursor cursor;
    private final ScriptEngine scriptEngine;
    private final Invocable invocable;
    /**
     * Set by the chainable method called on this node; stays null on the newest node of a chain
     * until another method is called on it.
     */
    private ShellMethodCall methodCall;

    ShellCursorObject(ShellMethodCallable parent, DBCursor cursor, ScriptEngine scriptEngine) {
        this.parent = parent;
        this.cursor = cursor;
        this.scriptEngine = scriptEngine;
        this.invocable = (Invocable) scriptEngine;
    }

    ShellMethodCallable getParent() {
        return parent;
    }

    ShellMethodCall getMethodCall() {
        return methodCall;
    }

    /**
     * Walks parents up to the root, putting each parent's call first, so the result runs from the
     * oldest call to this node's own. This node's call is left out while it is still null.
     */
    public ImmutableList<ShellMethodCall> getMethodCalls() {
        LinkedList<ShellMethodCall> result = new LinkedList<>();
        if (methodCall != null) {
            result.addFirst(methodCall);
        }
        ShellMethodCallable curr = this;
        while (curr.getParent() != null) {
            curr = curr.getParent();
            // Parent nodes always had a method called on them to create their child, so their call
            // is not null here unless the chain started from a non-cursor parent.
            result.addFirst(curr.getMethodCall());
        }
        return ImmutableList.copyOf(result);
    }

    /**
     * The collection the chain runs on, named by the collection object at its root.
     */
    public String getCollectionName() {
        ShellMethodCallable curr = this;
        while (curr.getParent() != null) {
            curr = curr.getParent();
        }
        return ((ShellCollectionObject) curr).getCollectionName();
    }

    //
    // cursor methods
    //

    public ShellCursorObject _addSpecial(Object name, Object value) {
        // Conversion goes through the script engine first; a value that converts to another type
        // throws IllegalArgumentException, while null passes through and the cast then yields
        // null.
        String convName = (String) WorkbenchUtils.convert(name, "name", ImmutableSet.of(String.class), invocable);
        Object convValue = WorkbenchUtils.convert(value, "value", ImmutableSet.of(Object.class), invocable);
        cursor.addSpecial(convName, convValue);
        methodCall = new ShellMethodCall("_addSpecial", new Object[] {convName, convValue});
        return new ShellCursorObject(this, cursor, scriptEngine);
    }

    public ShellCursorObject addOption(Object flag) {
        // A fractional number is truncated by intValue, e.g. 2.9 becomes 2.
        int convFlag = ((Number) WorkbenchUtils.convert(flag, "flag", ImmutableSet.of(Number.class), invocable)).intValue();
        cursor.addOption(convFlag);
        methodCall = new ShellMethodCall("addOption", new Object[] {convFlag});
        return new ShellCursorObject(this, cursor, scriptEngine);
    }

    public ShellCursorObject batchSize(Object size) {
        int convSize = ((Number) WorkbenchUtils.convert(size, "size", ImmutableSet.of(Number.class), invocable)).intValue();
        cursor.batchSize(convSize);
        methodCall = new ShellMethodCall("batchSize", new Object[]{convSize});
        return new ShellCursorObject(this, cursor, scriptEngine);
    }

    /**
     * Returns number of matching objects
     */
    public Integer count() {
        return count(WorkbenchUtils.UNDEFINED);
    }

    /**
     * Returns number of matching objects
     * @param applySkipLimit Optional. Takes a Boolean value applySkipLimit. Set to true to consider the effect of cursor methods
     * such as cursor.limit() and cursor.skip() for the count. By default, count() ignores the effect of cursor.skip() and
     * cursor.limit().
     */
    public Integer count(Object applySkipLimit, Object... optional) {
        // UNDEFINED is compared by identity, so only the no-argument overload reaches this branch;
        // an explicit false or null goes through conversion.
        if(WorkbenchUtils.UNDEFINED.equals(applySkipLimit)) {
            return cursor.count();
        }
        Boolean convApplySkipLimit = (Boolean) WorkbenchUtils.convert(applySkipLimit, "applySkipLimit", ImmutableSet.of(Boolean.class), invocable);
        // A null conversion result counts as not true and gives the count without skip and limit.
        return Boolean.TRUE.equals(convApplySkipLimit) ? cursor.size() : cursor.count();
    }


    /**
     * Shows the queryPlan
     */
    public Object explain() {
        return explain(WorkbenchUtils.UNDEFINED);
    }

    /**
     * Shows the queryPlan
     * @param verbose ignored
     */
    public Object explain(Object verbose, Object... optional) {
        // The verbose argument is never read.
        return WorkbenchUtils.emit(cursor.explain(), "explain", invocable);
    }

    /**
     * Executes a function on each element of the JSON documents
     */
    public void forEach(Object function, Object... optional) {
        // Consumes the shared cursor, so later next, forEach or map calls on any node of the chain
        // see no remaining documents.
        while (cursor.hasNext()) {
            DBObject next = cursor.next();
            try {
                invocable.invokeFunction("__3T__apply", function, WorkbenchUtils.emit(next, "forEach", invocable));
            } catch (Exception e) {
                // Any failure inside the script function stops iteration at the current document;
                // documents already processed stay consumed.
                throw new IllegalArgumentException("Could not execute method 'forEach'.", e);
            }
        }
    }

    /**
     * Checks whether there are more elements for this cursor
     */
    public Boolean hasNext(Object... optional) {
        return cursor.hasNext();
    }


    /**
     * Returns a new cursor that uses the provided index
     * @param index the name of an index or an index specification document
     */
    public ShellCursorObject hint(Object index, Object... optional) {
        Object convIndex = WorkbenchUtils.convert(index, "index", ImmutableSet.of(DBObject.class, String.class), invocable);
        if (convIndex instanceof DBObject) {
            cursor.hint((DBObject) convIndex);
        } else {
            cursor.hint((String) convIndex);
        }
        methodCall = new ShellMethodCall("hint", new Object[]{convIndex});
        return new ShellCursorObject(this, cursor, scriptEngine);
    }


    /**
     * Limit number of objects returned from the MongoDB collection
     * @param maxNumDocuments Sets the limit of documents returned in the query
     */
    public ShellCursorObject limit(Object maxNumDocuments, Object... optional) {
        int convMaxNumDocuments = ((Number) WorkbenchUtils.convert(maxNumDocuments, "maxNumDocuments", ImmutableSet.of(Number.class), invocable)).intValue();
        cursor.limit(convMaxNumDocuments);
        // Unlike the other methods, this records the unconverted script argument rather than the
        // converted int.
        methodCall = new ShellMethodCall("limit", new Object[] {maxNumDocuments});
        return new ShellCursorObject(this, cursor, scriptEngine);
    }

    /**
     * Executes a function on each element of the JSON documents and returns the results as an array
     */
    public Object map(Object function, Object... optional) {
        List<Object> result = new ArrayList<>();
        try {
            // Results are collected into a Java list and only handed to the script as an array
            // once the cursor is exhausted.
            while(cursor.hasNext()) {
                DBObject obj = cursor.next();
                result.add(invocable.invokeFunction("__3T__apply", function, WorkbenchUtils.emit(obj, "map", invocable)));
            }
            return invocable.invokeFunction("__3T__from", result);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not execute method 'map'.", e);
        }
    }

    /**
     * Specify exclusive upper bound for a specific index. The maximum spec is given as a document consisting
     * of field-key number pairs. Use in conjunction with cursor.min()
     */
    public ShellCursorObject max(Object indexBounds, Object... optional) {
        // The parameter name passed here carries a trailing quote, which appears in the error
        // message.
        DBObject convIndexBounds = (DBObject) WorkbenchUtils.convert(indexBounds, "indexBounds'", ImmutableSet.of(DBObject.class), invocable);
        cursor.max(convIndexBounds);
        methodCall = new ShellMethodCall("max", new Object[] {convIndexBounds});
        return new ShellCursorObject(this, cursor, scriptEngine);
    }

    /**
     * Specifies a cumulative time limit in milliseconds for processing operations on a cursor.
     * @param timeLimit {@code long} Time limit in milliseconds
     */
    public ShellCursorObject maxTimeMS(Object timeLimit, Object... optional) {
        long convTimeLimit = ((Number) WorkbenchUtils.convert(timeLimit, "timeLimit", ImmutableSet.of(Number.class), invocable)).longValue();
        cursor.maxTime(convTimeLimit, TimeUnit.MILLISECONDS);
        methodCall = new ShellMethodCall("maxTimeMS", new Object[] {convTimeLimit});
        return new ShellCursorObject(this, cursor, scriptEngine);
    }

    /**
     * Specify the inclusive lower bound for a specific index. The minimum is specified as a document consisting
     * key-value pairs. Use in conjunction with cursor.max()
     */
    public ShellCursorObject min(Object indexBounds, Object... optional) {
        DBObject convIndexBounds = (DBObject) WorkbenchUtils.convert(indexBounds, "indexBounds'", ImmutableSet.of(DBObject.class), invocable);
        cursor.min(convIndexBounds);
        methodCall = new ShellMethodCall("min", new Object[] {convIndexBounds});
        return new ShellCursorObject(this, cursor, scriptEngine);
    }

    /**
     * Returns the next document as a JSON object
     */
    public Object next(Object... optional) {
        return WorkbenchUtils.emit(cursor.next(), "next", invocable);
    }


    /**
     * Not supported in the workbench; always throws {@link UnsupportedOperationException}
     */
    public Integer objsLeftInBatch(Object... optional) {
        throw new UnsupportedOperationException("The cursor method 'objsLeftInBatch' is currently not supported in the workbench. If you must use this method, please use the " + MongoChef.getAppName() + " shell mode instead.");
    }


    /**
     * Does nothing and returns this cursor, so that it can be chained with other cursor methods.
     */
    public ShellCursorObject pretty(Object... optional) {
        // Returns this node rather than a new child, so no call is recorded and the chain is
        // unchanged.
        return this;
    }

    /**
     * Records a read preference call for this cursor
     * @param mode A string: "primary", "primaryPreferred", "secondary", "secondaryPreferred" or "nearest"
     */
    public ShellCursorObject readPref(Object mode) {
        return readPref(mode, WorkbenchUtils.UNDEFINED);
    }

    /**
     * Records a read preference call for this cursor
     * @param mode A string: "primary", "primaryPreferred", "secondary", "secondaryPreferred" or "nearest"
     */
    public ShellCursorObject readPref(Object mode, Object tagSet, Object... optional) {
        // Only records the call; the cursor itself is not changed. The one-argument form records
        // UNDEFINED as the tag set.
        methodCall = new ShellMethodCall("readPref", new Object[] {mode, tagSet});
        return new ShellCursorObject(this, cursor, scriptEngine);
    }

    /**
     * Specifies to return the disk location of a document rather than the index.
     */
    public ShellCursorObject showDiskLoc(Object... optional) {
        cursor.showDiskLoc();
        methodCall = new ShellMethodCall("showDiskLoc", new Object[] {});
        return new ShellCursorObject(this, cursor, scriptEngine);
    }

    /**
     * Returns the number of documents in the cursor
     */
    public Integer size(Object... optional) {
        // Unlike count() without arguments, this takes skip and limit into account.
        return cursor.size();
    }


    /**
     * Skip number of objects returned from cursor
     */
    public ShellCursorObject skip(Object numDocumentsToSkip, Object... optional) {
        int convNumDocumentsToSkip = ((Number) WorkbenchUtils.convert(numDocumentsToSkip, "numDocumentsToSkip", ImmutableSet.of(Number.class), invocable)).intValue();
        cursor.skip(convNumDocumentsToSkip);
        methodCall = new ShellMethodCall("skip", new Object[] {convNumDocumentsToSkip});
        return new ShellCursorObject(this, cursor, scriptEngine);
    }


    /**
     * Specifies uninterruptible cursor behavior.
     */
    public ShellCursorObject snapshot(Object... optional) {
        cursor.snapshot();
        methodCall = new ShellMethodCall("snapshot", new Object[] {});
        return new ShellCursorObject(this, cursor, scriptEngine);
    }

    /**
     * Sort cursor objects
     */
    public ShellCursorObject sort(Object sort, Object... optional) {
        DBObject convSort = (DBObject) WorkbenchUtils.convert(sort, "sort", ImmutableSet.of(DBObject.class), invocable);
        cursor.sort(convSort);
        methodCall = new ShellMethodCall("sort", new Object[] {convSort});
        return new ShellCursorObject(this, cursor, scriptEngine);
    }

    /**
     * Returns an array containing all elements returned by the cursor. The toArray() method iterates the cursor completely,
     * loading all the objects into RAM and exhausting the cursor.
     */
    public Object toArray(Object... optional) {
        // Loads every remaining document into memory before it is handed to the script.
        return WorkbenchUtils.emit(cursor.toArray(), "toArray", invocable);
    }
}
