/*
 * Bridges Java and the script engine by invoking named script functions through Invocable. convert
 * turns a script argument into a Java value and checks its type, and emit turns a Java result back
 * into a script value. The other helpers test for script objects and evaluate function source.
 * Failures are rewrapped as IllegalArgumentException naming the parameter or method, except in
 * isJavaScriptObject, which returns false.
 */
package t3.utils.workbench.shellobjects;

import java.util.Set;

import javax.script.Invocable;

import t3.utils.StringHelpers;

public class WorkbenchUtils {

    /**
     * A sentinel that callers compare against to mark an argument that was not passed.
     */
    public static final Object UNDEFINED = new Object();

    public static Object convert(Object value, String parameterName, Set<Class<?>> permittedTypes, Invocable invocable) {
        Object convertedValue;
        try {
            convertedValue = invocable.invokeFunction("__3T__convert", value);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not convert value for parameter '" + parameterName + "'.", e);
        }
        // A null result skips the type check and is returned as is.
        if (convertedValue != null) {
            boolean isOfPermittedType = false;
            for (Class<?> permittedType : permittedTypes) {
                // isInstance admits subclasses, so Number accepts Integer or Double, and Object
                // accepts any non-null value.
                if (permittedType.isInstance(convertedValue)) {
                    isOfPermittedType = true;
                    break;
                }
            }
            if (!isOfPermittedType) {
                throw new IllegalArgumentException("The value of parameter '" + parameterName + "' is of unsupported "
                        + "type '" + convertedValue.getClass() + "'.");
            }
        }
        return convertedValue;
    }

    public static Object emit(Object value, String methodName, Invocable invocable) {
        try {
            return invocable.invokeFunction("__3T__emit", value);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not emit result value for method '" + methodName + "'.", e);
        }
    }

    public static boolean isJavaScriptObject(Object value, Invocable invocable) {
        if (value == null) {
            return false;
        }
        try {
            return (Boolean) invocable.invokeFunction("__3T__isJavaScriptObject", value);
        } catch (Exception ignored) {}
        return false;
    }

    public static String getCode(Object javascriptFunction, String forName, Invocable invocable) {
        if (javascriptFunction == null) {
            return null;
        }
        try {
            return StringHelpers.nullOrToString(invocable.invokeFunction("eval", javascriptFunction));
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not parse function for '" + forName + "'.", e);
        }
    }
}
