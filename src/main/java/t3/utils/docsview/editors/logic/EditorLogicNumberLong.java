/*
 * Parses editor text into a Long after trimming surrounding spaces and formats a Long back with
 * toString; text that is no valid long throws a JsonParseException.
 */
package t3.utils.docsview.editors.logic;

import t3.utils.json.JsonParseException;

/**
 * Editor logic for 64-bit integers.
 */
public class EditorLogicNumberLong extends TextValueEditorLogic<Long>
{
	@Override
	public Long getValue(String valueAsText) throws JsonParseException
	{
		try
		{
			return Long.valueOf(valueAsText.trim());
		}
		catch (NumberFormatException e)
		{
			throw new JsonParseException("Expecting a 64-bit integer", 0, 1, 1);
		}
	}

	@Override
	public String setValue(Long value)
	{
		return value.toString();
	}
}
