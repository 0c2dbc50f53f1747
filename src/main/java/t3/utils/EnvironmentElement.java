package t3.utils;

/**
 * One name known in a shell's environment, e.g. a global variable, a collection of the current db or a
 * helper, with its type ("function", "object", "collection", "helper", "operator", "fieldKey" or another
 * <tt>typeof</tt> string) and, for functions, the signature shown in completions.
 */
public class EnvironmentElement {

    private final String name;
    private final String type;
    private final String functionSignature;

    public EnvironmentElement(String name, String type, String functionSignature) {
        this.name = name;
        this.type = type;
        this.functionSignature = functionSignature;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getFunctionSignature() {
        return functionSignature;
    }

    @Override
    public String toString() {
        return "EnvironmentElement{name='" + name + "', type='" + type + "', functionSignature='" + functionSignature + "'}";
    }
}
