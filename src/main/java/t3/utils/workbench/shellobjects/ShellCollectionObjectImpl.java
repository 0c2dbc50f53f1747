/*
 * Logs the arguments of find and insert at debug level without reaching any database. find returns
 * a ShellCursorObject built only from nulls: it has no parent, no driver cursor and no engine.
 */
package t3.utils.workbench.shellobjects;

import org.pmw.tinylog.Logger;

public class ShellCollectionObjectImpl {
    public ShellCursorObject find(Object criteria, Object projection) {
        Logger.debug("find called" + (criteria == null ? "" : "\n  with criteria " + criteria.getClass() + ": " + criteria) + (projection == null ? "" : "\n  and projection: " + projection.getClass() + ": " + projection) + ".");
        return new ShellCursorObject(null, null, null);
    }

    public void insert(Object document, Object options) {
        Logger.debug("insert called" + (document == null ? "" : "\n  with document " + document.getClass() + ": " + document) + (options == null ? "" : "\n  and options: " + options.getClass() + ": " + options) + ".");
    }
}
