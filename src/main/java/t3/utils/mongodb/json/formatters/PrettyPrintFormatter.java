/*
 * Multi-line formatter that emits the platform line separator and four spaces per nesting level,
 * tracked by a counter.
 */
package t3.utils.mongodb.json.formatters;

import com.google.common.base.Strings;

public class PrettyPrintFormatter extends Formatter{
	protected final String NEWLINE = String.format("%n");
	protected int indentLevel = 0;
	protected final String indentTemplate = "    ";
	
	@Override
	public String getNewLine() {
		return NEWLINE;
	}

	@Override
	public void increaseIndent() {
		indentLevel++;
	}
	
	@Override
	public void decreaseIndent() {
		// Clamped at zero, so extra decreases never make the level negative.
		indentLevel = Math.max(0, indentLevel-1);
	}
	
	@Override
	public String getIndentString() {
		// For example, level 2 yields eight spaces.
		return Strings.repeat(indentTemplate, indentLevel);
	}
	
}
