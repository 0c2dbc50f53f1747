/*
 * stats prints a fixed line to standard output and returns nothing.
 */
package t3.utils.workbench.shellobjects;

public class ShellDbObjectImpl {

    public ShellDbObjectImpl() {}


    public void stats() {
        System.out.println("some stats...");
    }

}
