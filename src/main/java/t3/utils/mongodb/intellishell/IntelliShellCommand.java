/*
 * Describes one command split out of an execute request: its source text, the request it came
 * from, its position number, and whether it may invalidate the connection. The total command count
 * is the one mutable field and is set after construction; isLastCommand gives a meaningful answer
 * only once it has been set.
 */
package t3.utils.mongodb.intellishell;

public class IntelliShellCommand {
    private final String source;
    private final IntelliShellExecuteCommand originatingExecuteCommand;
    private final int commandNumber;

    /**
     * Builds a placeholder with source "<null>" that counts as command 1 of 1, so isLastCommand
     * returns true for it.
     */
    public static IntelliShellCommand createNullCommand(IntelliShellExecuteCommand originatingExecuteCommand) {
        IntelliShellCommand result = new IntelliShellCommand("<null>", originatingExecuteCommand, 1, /*isConnectionPotentiallyInvalid=*/false);
        result.setTotalNumberOfCommands(1);
        return result;
    }

    /**
     * Stays -1 until setTotalNumberOfCommands is called; until then isLastCommand is false for any
     * positive commandNumber.
     */
    private int totalNumberOfCommands = -1;
    private final boolean isConnectionPotentiallyInvalid;

    public IntelliShellCommand(String source, IntelliShellExecuteCommand originatingExecuteCommand, int commandNumber, boolean isConnectionPotentiallyInvalid) {
        this.source = source;
        this.originatingExecuteCommand = originatingExecuteCommand;
        this.commandNumber = commandNumber;
        this.isConnectionPotentiallyInvalid = isConnectionPotentiallyInvalid;
    }

    public String getSource() {
        return source;
    }

    public IntelliShellExecuteCommand getOriginatingExecuteCommand() {
        return originatingExecuteCommand;
    }

    public int getCommandNumber() {
        return commandNumber;
    }

    public int getTotalNumberOfCommands() {
        return totalNumberOfCommands;
    }

    public void setTotalNumberOfCommands(int totalNumberOfCommands) {
        this.totalNumberOfCommands = totalNumberOfCommands;
    }

    /**
     * Command 3 with a total of 3 is last; with the total still -1 no positive command number is
     * last.
     */
    public boolean isLastCommand() {
        return commandNumber == totalNumberOfCommands;
    }

    public boolean isConnectionPotentiallyInvalid() {
        return isConnectionPotentiallyInvalid;
    }

    @Override
    public String toString() {
        return "IntelliShellCommand{" +
                "source='" + source + '\'' +
                ", originatingExecuteCommand=" + originatingExecuteCommand +
                ", commandNumber=" + commandNumber +
                ", totalNumberOfCommands=" + totalNumberOfCommands +
                ", isConnectionPotentiallyInvalid=" + isConnectionPotentiallyInvalid +
                '}';
    }
}
