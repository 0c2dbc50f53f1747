/*
 * Wraps an iterator of query or aggregation results as a cursor the script engine can call, with
 * methods named after shell cursor methods. Each document is passed through WorkbenchUtils.emit
 * before it reaches the script. Script functions are applied through the engine's __3T__apply
 * function, and collected lists go back through __3T__from. The one iterator is consumed by
 * forEach, itcount, map and toArray, so after any of them the cursor has no results left. Trailing
 * varargs absorb extra script arguments.
 */
package t3.utils.workbench.shellobjects;

import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.script.Invocable;
import javax.script.ScriptEngine;

import t3.utils.MongoChef;

public class ShellBasicCursorObject {
    private final Iterator<DBObject> results;
    private final ScriptEngine scriptEngine;
    private final Invocable invocable;

    /**
     * The engine must also implement Invocable, or the cast below throws ClassCastException.
     */
    ShellBasicCursorObject(Iterator<DBObject> results, ScriptEngine scriptEngine) {
        this.results = results;
        this.scriptEngine = scriptEngine;
        this.invocable = (Invocable) scriptEngine;
    }

    /**
     * A failing call stops the loop and leaves the remaining results unread.
     */
    public void forEach(Object function, Object... ignored) {
        while (this.results.hasNext()) {
            DBObject obj = this.results.next();
            try {
                this.invocable.invokeFunction("__3T__apply", function, WorkbenchUtils.emit(obj, "forEach", this.invocable));
            } catch (Exception e) {
                throw new IllegalArgumentException("Could not execute method 'forEach'.", e);
            }
        }
    }

    public Boolean hasNext(Object... ignored) {
        return this.results.hasNext();
    }

    /**
     * Counts only what is left: after two calls to next on five results this returns 3.
     */
    public Long itcount(Object... ignored) {
        long count = 0;
        while (this.results.hasNext()) {
            ++count;
            this.results.next();
        }
        return Long.valueOf(count);
    }

    public Object map(Object function, Object... ignored) {
        ArrayList<Object> mapResult = new ArrayList<Object>();
        try {
            while (this.results.hasNext()) {
                DBObject obj = this.results.next();
                mapResult.add(this.invocable.invokeFunction("__3T__apply", function, WorkbenchUtils.emit(obj, "map", this.invocable)));
            }
            // Runs after every result is mapped, so an empty cursor passes an empty list.
            return this.invocable.invokeFunction("__3T__from", mapResult);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not execute method 'map'.", e);
        }
    }

    /**
     * An exhausted iterator throws NoSuchElementException here, as Iterator requires.
     */
    public Object next(Object... ignored) {
        return WorkbenchUtils.emit(this.results.next(), "next", this.invocable);
    }

    public Integer objsLeftInBatch(Object... ignored) {
        throw new UnsupportedOperationException("The cursor method 'objsLeftInBatch' is currently not supported in the workbench. If you must use this method, please use the " + MongoChef.getAppName() + " shell mode instead.");
    }

    /**
     * Output formatting is not changed; returning this lets a chained call keep working on the
     * same cursor.
     */
    public ShellBasicCursorObject pretty(Object... ignored) {
        return this;
    }

    public Object toArray(Object... ignored) {
        try {
            ArrayList<Object> arrayResult = new ArrayList<Object>();
            while (this.hasNext().booleanValue()) {
                // Goes through next, so each element is emitted under the name "next" rather than
                // "toArray".
                arrayResult.add(this.next(new Object[0]));
            }
            return this.invocable.invokeFunction("__3T__from", arrayResult);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not execute method 'toArray'.", e);
        }
    }
}
