/*
 * Stand-in for com.mongodb.DBRef of mongo-java-driver 2.14.3, compiled ahead of the driver's class.
 * It keeps the driver's constructors and static fetch and adds the optional database name
 * (hasCustomDatabase, getCustomDatabaseName, setCustomDatabase) that this project's code reads and
 * writes.
 */
package com.mongodb;

import org.bson.BSONObject;

/**
 * A reference to a document in a collection, optionally in another database.
 */
public class DBRef extends DBRefBase {
    private static final long serialVersionUID = 1L;

    private String customDatabase;

    public DBRef(String ns, Object id) {
        super(ns, id);
    }

    public DBRef(DB db, BSONObject o) {
        super(db, o.get("$ref").toString(), o.get("$id"));
    }

    public DBRef(DB db, String ns, Object id) {
        super(db, ns, id);
    }

    /**
     * Fetches the document that the given reference object ({@code $ref}, {@code $id}) points to.
     *
     * @return the referenced document, null if it is not found or the object is not a reference
     */
    public static DBObject fetch(DB db, DBObject ref) {
        Object ns = ref.get("$ref");
        Object id = ref.get("$id");
        if (ns == null || id == null)
            return null;
        return db.getCollection(ns.toString()).findOne(new BasicDBObject("_id", id));
    }

    public boolean hasCustomDatabase() {
        return customDatabase != null;
    }

    public String getCustomDatabaseName() {
        return customDatabase;
    }

    public void setCustomDatabase(String databaseName) {
        customDatabase = databaseName;
    }
}
