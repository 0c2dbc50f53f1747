/*
 * Bundles the raw shell output, a flag for whether all commands were interpreted in the shell, an
 * ordered list of result parts and optional leftover text. Each constructor chains down to the
 * four-argument one, which copies the parts into its own LinkedList. Parts can later be grouped by
 * class or have other parts put in front of them.
 */
package t3.utils.mongodb.intellishell;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import t3.dataman.gui.megashell.ShellOutput;

public class IntelliShellResult {
    /**
     * The raw output that was received from the shell
     */
    private final ShellOutput shellOutput;
    /**
     * Whether or not all commands were interpreted in the shell
     */
    private final boolean allCommandsWereInterpretedInShell;

    /**
     * The individual results of the IntelliShell command.
     * May be empty!
     */
    private final List<IntelliShellOutputPart> parts;

    /**
     * Whatever result could not be put in {@link #parts}. 100% raw text from the shell.
     */
    private final String processText;

    public IntelliShellResult(ShellOutput shellOutput, boolean allCommandsWereInterpretedInShell) {
        this(shellOutput, allCommandsWereInterpretedInShell, new LinkedList<>());
    }

    /**
     * Leaves processText null; the given list is never kept, only copied.
     */
    public IntelliShellResult(ShellOutput shellOutput, boolean allCommandsWereInterpretedInShell, List<IntelliShellOutputPart> parts) {
        this(shellOutput, allCommandsWereInterpretedInShell, new LinkedList<>(parts), null);
    }

    public IntelliShellResult(ShellOutput shellOutput, boolean allCommandsWereInterpretedInShell, List<IntelliShellOutputPart> parts, String processText) {
        this.shellOutput = shellOutput;
        this.allCommandsWereInterpretedInShell = allCommandsWereInterpretedInShell;
        this.parts = new LinkedList<>(parts);
        this.processText = processText;
    }

    public ShellOutput getShellOutput() {
        return shellOutput;
    }

    public boolean isAllCommandsWereInterpretedInShell() {
        return allCommandsWereInterpretedInShell;
    }

    /**
     * Returns the internal list itself, not a copy, so changes made through it are seen by this
     * result.
     */
    public List<? extends IntelliShellOutputPart> getParts() {
        return parts;
    }

    /**
     * Built fresh on each call, keyed by each part's runtime class, so subclasses get separate
     * keys; within a key, parts keep their list order.
     */
    public Multimap<Class<?>, IntelliShellOutputPart> getPartsByType() {
        ImmutableMultimap.Builder<Class<?>, IntelliShellOutputPart> builder = ImmutableMultimap.builder();
        for (IntelliShellOutputPart intelliShellOutputPart : getParts()) {
            builder.put(intelliShellOutputPart.getClass(), intelliShellOutputPart);
        }
        return builder.build();
    }

    public String getProcessText() {
        return processText;
    }

    /**
     * Inserts the given parts at the front in their own order; returns false when headParts is
     * empty, as List.addAll does.
     */
    public boolean prependParts(Collection<? extends IntelliShellOutputPart> headParts) {
        return parts.addAll(0, headParts);
    }

    @Override
    public String toString() {
        return "IntelliShellResult{" +
                "shellOutput=" + shellOutput +
                ", allCommandsWereInterpretedInShell=" + allCommandsWereInterpretedInShell +
                ", parts=" + parts +
                ", processText='" + processText + '\'' +
                '}';
    }
}
