package t3.utils;

import java.util.List;
import java.util.Map;

/**
 * Something that knows the names defined in a shell, grouped by scope.
 */
public interface ShellEnvironment {

    /**
     * Returns the names per scope: "root" for globals, "root.db" for the members of <tt>db</tt> (its
     * collections have the type "collection"), "root.&lt;name&gt;" for the members of other objects. The
     * map is mutable; callers may add scopes of their own.
     */
    Map<String, List<EnvironmentElement>> getEnvironment();
}
