package t3.utils.docsview.editors.logic;

import t3.utils.json.JSONEscapers;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonParser;

/**
 * Editor logic for strings, edited on one line with JSON escapes such as \n and \t.
 */
public class EditorLogicString extends TextValueEditorLogic<String>
{
	/**
	 * Static, so one parser serves every string editor.
	 */
	private static JsonParser jsonParser = new JsonParser();

	@Override
	public String getValue(String valueAsText) throws JsonParseException
	{
		// A broken escape, e.g. a trailing backslash, throws instead of keeping the old value.
		return jsonParser.parseJsonString(valueAsText);
	}

	@Override
	public String setValue(String value)
	{
		// This is the counterpart of getValue: a newline in the value shows as \n, so the value
		// fits on one line and reads back unchanged.
		return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(value);
	}
}
