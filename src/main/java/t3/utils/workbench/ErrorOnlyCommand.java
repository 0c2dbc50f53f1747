/*
 * Base for commands that report only failure: it stores the error callback, and its result
 * callback ignores any value and returns null.
 */
package t3.utils.workbench;

import java.util.function.Function;

public class ErrorOnlyCommand implements Command {

    private final Function<String, Void> onErrorFunction;

    public ErrorOnlyCommand(Function<String, Void> onErrorFunction) {
        this.onErrorFunction = onErrorFunction;
    }

    public Function<?, Void> getOnResultFunction() {
        return result -> null;
    }

    @Override
    public Function<String, Void> getOnErrorFunction() {
        return onErrorFunction;
    }
}
