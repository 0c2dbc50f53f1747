/*
 * Compact formatter that emits no line breaks and no indentation.
 */
package t3.utils.mongodb.json.formatters;

public class DefaultFormatter extends Formatter{

	@Override
	public String getNewLine() {
		return "";
	}

	@Override
	public String getIndentString() {
		return "";
	}
	
}
