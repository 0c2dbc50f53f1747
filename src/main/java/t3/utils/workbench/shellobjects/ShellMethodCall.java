package t3.utils.workbench.shellobjects;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One method call of a shell chain such as {@code find(q).sort(s)}: the method name and its argument
 * values, which may be null.
 */
public class ShellMethodCall {
    private final String methodName;
    private final List<Object> argumentValues;

    public ShellMethodCall(String methodName, Object[] argumentValues) {
        this.methodName = methodName;
        this.argumentValues = Collections.unmodifiableList(Arrays.asList(argumentValues));
    }

    public String getMethodName() {
        return methodName;
    }

    public List<Object> getArgumentValues() {
        return argumentValues;
    }

    @Override
    public String toString() {
        return methodName + argumentValues;
    }
}
