package t3.utils.docsview.editors.logic;

import t3.utils.json.JsonParseException;

/**
 * Editor logic for booleans: "true" or "false", in any case and with surrounding blanks.
 */
public class EditorLogicBoolean extends TextValueEditorLogic<Boolean>
{
	@Override
	public Boolean getValue(String valueAsText) throws JsonParseException
	{
		String input = valueAsText.trim();
		if (input.equalsIgnoreCase("true"))
		{
			return Boolean.TRUE;
		}
		if (input.equalsIgnoreCase("false"))
		{
			return Boolean.FALSE;
		}
		// Any other text, including empty text, is refused.
		throw new JsonParseException("Expecting true or false", 0, 1, 1);
	}

	@Override
	public String setValue(Boolean value)
	{
		// The value must not be null.
		return value.toString();
	}
}
