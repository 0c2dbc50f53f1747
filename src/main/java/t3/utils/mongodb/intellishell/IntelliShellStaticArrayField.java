/*
 * Wraps one array read from shell output as a part titled "Array", keeping the caller's connection
 * flag and shell output; the parser passes in an ArrayField whose name is already cleared.
 */
package t3.utils.mongodb.intellishell;

import t3.dataman.gui.megashell.ShellOutput;
import t3.utils.document.ArrayField;

public class IntelliShellStaticArrayField extends IntelliShellOutputPart {

    private final ArrayField arrayField;

    public IntelliShellStaticArrayField(ArrayField arrayField, IntelliShellCommand command, boolean mayHaveChangedConnectionStatus, ShellOutput shellOutput) {
        super("Array", command, mayHaveChangedConnectionStatus, shellOutput);
        this.arrayField = arrayField;
    }

    public ArrayField getArrayField() {
        return arrayField;
    }

    @Override
    public String toString() {
        return "IntelliShellStaticArrayCollection{" +
                "arrayField=" + arrayField +
                "} " + super.toString();
    }
}
