/*
 * Mongo-specific query result that adds a check for whether a non-empty projection was given.
 */
package t3.utils.mongodb;

import org.bson.BasicBSONObject;

import t3.utils.QueryResult;

public class QueryResultMongo extends QueryResult {

  public QueryResultMongo( Object query, Object projection, Object sort ) {
    super( query, projection, sort );
  }

  public QueryResultMongo( Object query, Object projection, Object sort, Type type ) {
    super( query, projection, sort, type );
  }

  public boolean hasProjection() {
    if ( projection == null ) {
      return false;
    }

    // A BasicDBObject passes this check, since it extends BasicBSONObject; an empty one still
    // yields false below.
    if ( ! ( projection instanceof BasicBSONObject ) ) {
      // Not a MongoDB object
      return false;
    }

    return ((BasicBSONObject) projection).size() > 0;
  }
}
