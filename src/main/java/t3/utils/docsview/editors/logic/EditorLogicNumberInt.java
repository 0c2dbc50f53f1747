package t3.utils.docsview.editors.logic;

import t3.utils.json.JsonParseException;

/**
 * Editor logic for 32-bit integers.
 */
public class EditorLogicNumberInt extends TextValueEditorLogic<Integer>
{
	/**
	 * Returns a boxed Integer parsed from the whole text.
	 */
	@Override
	public Integer getValue(String valueAsText) throws JsonParseException
	{
		try
		{
			// Surrounding spaces are dropped, so " 42 " reads as 42, and a leading '+' is
			// accepted.
			return Integer.valueOf(valueAsText.trim());
		}
		catch (NumberFormatException e)
		{
			// Fractions and numbers outside the int range are refused.
			throw new JsonParseException("Expecting a 32-bit integer", 0, 1, 1);
		}
	}

	@Override
	public String setValue(Integer value)
	{
		return value.toString();
	}
}
