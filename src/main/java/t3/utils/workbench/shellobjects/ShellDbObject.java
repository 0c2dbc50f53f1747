/*
 * Exposes one database of a MongoClient to the script engine: getCollection converts its argument
 * through the engine and builds a ShellCollectionObject on this database, while getCollectionNames
 * and stats hand driver results back through WorkbenchUtils.emit.
 */
package t3.utils.workbench.shellobjects;

import com.google.common.collect.ImmutableSet;
import com.mongodb.DB;
import com.mongodb.MongoClient;

import javax.script.Invocable;
import javax.script.ScriptEngine;

public class ShellDbObject {

    private final MongoClient mongoClient;
    private DB db;
    private final ScriptEngine scriptEngine;
    private final Invocable invocable;

    public ShellDbObject(String database, MongoClient mongoClient, ScriptEngine scriptEngine) {
        this.mongoClient = mongoClient;
        // Without a client, db stays null, and getCollection passes that null on to the collection
        // object.
        this.db = mongoClient == null ? null : mongoClient.getDB(database);
        this.scriptEngine = scriptEngine;
        // The engine must implement Invocable, or this cast throws ClassCastException.
        this.invocable = (Invocable) scriptEngine;
    }

    public ShellCollectionObject getCollection(Object collectionName) {
        // Only a String or null gets through conversion; any other type raises
        // IllegalArgumentException.
        Object convCollectionName = WorkbenchUtils.convert(collectionName, "collectionName", ImmutableSet.of(String.class), invocable);
        return new ShellCollectionObject((String) convCollectionName, db, scriptEngine);
    }

    public Object getCollectionNames() {
        return WorkbenchUtils.emit(db.getCollectionNames(), "getCollectionNames", invocable);
    }

    public Object stats() {
        return WorkbenchUtils.emit(db.getStats(), "stats", invocable);
    }

}
