/*
 * Factory returning a new formatter on every call, either compact or pretty-printing.
 */
package t3.utils.mongodb.json.formatters;

public class JSONFormatters {
	public static Formatter createDefaultFormatter() {
		return new DefaultFormatter();
	}
	public static Formatter createPrettyPrintFormatter(){
		return new PrettyPrintFormatter();
	}
}
