/*
 * Lets chained shell objects expose their parent and recorded method call.
 */
package t3.utils.workbench.shellobjects;

abstract class ShellMethodCallable  {

    abstract ShellMethodCallable getParent();
    abstract ShellMethodCall getMethodCall();
}
