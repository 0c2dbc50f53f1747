package t3.utils.docsview.editors.logic;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import t3.utils.json.JsonParseException;

/**
 * Editor logic for doubles. The text is the one the documents view shows: always at least one
 * fraction digit, never an exponent, and NaN, Infinity and -Infinity by name.
 */
public class EditorLogicNumber extends TextValueEditorLogic<Double>
{
	@Override
	public Double getValue(String valueAsText) throws JsonParseException
	{
		try
		{
			// Also reads exponents such as 1e5 and the names NaN, Infinity and -Infinity.
			return Double.valueOf(valueAsText.trim());
		}
		catch (NumberFormatException e)
		{
			throw new JsonParseException("Expecting a number", 0, 1, 1);
		}
	}

	@Override
	public String setValue(Double value)
	{
		if (value.isNaN() || value.isInfinite())
		{
			// This gives "NaN", "Infinity" or "-Infinity", which getValue reads back.
			return value.toString();
		}
		// The decimal separator is always '.', whatever the user's locale.
		DecimalFormat decimalFormatter = new DecimalFormat("#.", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		// 340 digits cover the smallest positive double, about 4.9E-324, so no nonzero value
		// prints as 0.0.
		decimalFormatter.setMaximumFractionDigits(340);
		decimalFormatter.setMinimumFractionDigits(1);
		return decimalFormatter.format(value.doubleValue());
	}
}
