/*
 * Declares a shell environment that tells whether code is executable, runs code and passes
 * ShellOutput to a callback, reports its ShellStatus and can be destroyed.
 */
package t3.dataman.gui.megashell;

import java.util.function.Function;

import t3.utils.ShellEnvironment;

public interface MegaShell extends ShellEnvironment {
    boolean isExecutable(String code);
    void execute(String code, Function<ShellOutput, Void> outputCallback);
    void execute(String code, Function<ShellOutput, Void> outputCallback, boolean scriptStartedByUser);
    ShellStatus getShellStatus();
    void destroy();
}
