/*
 * Reads and removes values nested in a DBObject by a dot-separated path such as "a.b.0.c", where
 * numeric segments index into BasicDBList arrays. Both methods walk the path the same way. They
 * stop quietly when a segment is missing, when a list segment is not numeric, or when the walk
 * reaches a non-container value.
 */
package t3.utils;

import com.google.common.base.Strings;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

public class MongoUtils {
    /**
     * A null root or an empty path yields null, and a field stored as null cannot be told apart
     * from an absent one.
     */
    public static Object getEmbeddedField(DBObject root, String pathName) {
        if (Strings.isNullOrEmpty(pathName)) {
            return null;
        }

        // Splits on a literal dot; "a..b" yields an empty middle segment, which no object field is
        // likely to match.
        String[] path = pathName.split("\\.");

        Object curr = root;
        for (int i = 0; i < path.length; i++) {
            if (curr instanceof BasicDBObject) {
                curr = ((BasicDBObject) curr).get(path[i]);
            } else if (curr instanceof BasicDBList) {
                try {
                    Integer.parseInt(path[i]);
                    // parseInt only checks that the segment is numeric; the lookup itself is done
                    // with the segment string.
                    curr = ((BasicDBList) curr).get(path[i]);
                } catch (NumberFormatException ex) {
                    return null;
                }
            } else {
                // Primitives don't have fields
                curr = null;
            }

            if (curr == null) {
                return null;
            }
        }

        return curr;
    }

    public static void removeEmbeddedField(DBObject root, String pathName) {
        if (root == null) {
            return;
        }

        if (Strings.isNullOrEmpty(pathName)) {
            return;
        }

        String[] path = pathName.split("\\.");

        Object curr = root;
        // After the loop prev holds the container of the last segment, and removal happens only if
        // the last value was non-null.
        Object prev = null;
        for (int i = 0; i < path.length; i++) {
            prev = curr;

            if (curr instanceof BasicDBObject) {
                curr = ((DBObject) curr).get(path[i]);
            } else if (curr instanceof BasicDBList) {
                try {
                    Integer.parseInt(path[i]);
                    curr = ((BasicDBList) curr).get(path[i]);
                } catch (NumberFormatException ex) {
                    return;
                }
            } else {
                // Primitives don't have fields
                curr = null;
            }

            if (curr == null) {
                return;
            }
        }

        if (prev instanceof BasicDBObject) {
            ((DBObject) prev).removeField(path[path.length - 1]);
        } else if (prev instanceof BasicDBList) {
            try {
                // Negative list indices pass parseInt but are left alone.
                if (Integer.parseInt(path[path.length - 1]) >= 0) {
                    ((BasicDBList) prev).removeField(path[path.length - 1]);
                }
            } catch (NumberFormatException ex) {
            }
        }
    }
}
