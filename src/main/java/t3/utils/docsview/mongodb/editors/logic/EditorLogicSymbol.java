/*
 * Converts a BSON Symbol to and from text: setValue shows the symbol's string escaped for display,
 * and getValue passes the text through a shared static JsonParser's parseJsonString, letting
 * JsonParseException propagate, and wraps the result.
 */
package t3.utils.docsview.mongodb.editors.logic;

import org.bson.types.Symbol;

import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.json.JSONEscapers;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonParser;

public class EditorLogicSymbol extends TextValueEditorLogic<Symbol>
{
	private static JsonParser jsonParser = new JsonParser();

	@Override
	public Symbol getValue(String valueAsText) throws JsonParseException
	{
		return new Symbol(jsonParser.parseJsonString(valueAsText));
	}

	@Override
	public String setValue(Symbol value)
	{
		return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(value.toString());
	}
}
