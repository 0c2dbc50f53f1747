/*
 * Base for commands that report either a Boolean result or an error message; both callbacks are
 * stored at construction for handlers to invoke.
 */
package t3.utils.workbench;

import java.util.function.Function;

public class ResultOrErrorCommand implements Command {

    private final Function<Boolean, Void> onResultFunction;
    private final Function<String, Void> onErrorFunction;

    public ResultOrErrorCommand(Function<Boolean, Void> onResultFunction, Function<String, Void> onErrorFunction) {
        this.onResultFunction = onResultFunction;
        this.onErrorFunction = onErrorFunction;
    }

    public Function<Boolean, Void> getOnResultFunction() {
        return onResultFunction;
    }

    @Override
    public Function<String, Void> getOnErrorFunction() {
        return onErrorFunction;
    }
}
