package t3.utils.workbench.shellobjects;

import java.util.List;

/**
 * A chain of method calls on one collection, such as {@code db.c.find(q).sort(s)}: the collection
 * name and the calls in source order, starting with the collection method.
 */
public class CollectionMethodCall {
    private final String collectionName;
    private final List<ShellMethodCall> methodCallChain;

    public CollectionMethodCall(String collectionName, List<ShellMethodCall> methodCallChain) {
        this.collectionName = collectionName;
        this.methodCallChain = methodCallChain;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public List<ShellMethodCall> getMethodCallChain() {
        return methodCallChain;
    }

    @Override
    public String toString() {
        return "CollectionMethodCall{" + collectionName + ", " + methodCallChain + "}";
    }
}
