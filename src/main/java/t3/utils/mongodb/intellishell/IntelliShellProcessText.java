/*
 * Holds a run of shell output lines that did not parse as a document or array, as a part titled
 * "Text" with the connection flag passed as true; the text may be null or empty.
 */
package t3.utils.mongodb.intellishell;

import t3.dataman.gui.megashell.ShellOutput;

/**
 * Everything else that could not be matched
 */
public class IntelliShellProcessText extends IntelliShellOutputPart {
    private final String processText;

    public IntelliShellProcessText(String processText, IntelliShellCommand requestCommand, ShellOutput shellOutput) {
        super("Text", requestCommand, true, shellOutput);

        this.processText = processText;
    }

    public String getProcessText() {
        return processText;
    }

    @Override
    public String toString() {
        return "IntelliShellProcessText{" +
                "processText='" + processText + '\'' +
                "} " + super.toString();
    }
}
