package t3.utils.docsview.editors.logic;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

import t3.utils.datetime.Formatters;
import t3.utils.json.JsonParseException;
import t3.utils.properties.AppProperties;
import t3.utils.properties.DateDisplayFormat;

/**
 * Editor logic for dates, shown in the display time zone and format of the settings. Besides the
 * shown form it reads ISO dates with an offset and plain dates ("2017-03-01").
 */
public class EditorLogicDate extends TextValueEditorLogic<Date>
{
	private final String timeZone;

	private final DateTimeFormatter dtFormatterDefault;
	private final DateTimeFormatter dtFormatterIsoUTC;
	private final DateTimeFormatter dtFormatterIsoOffset;
	private final DateTimeFormatter dtFormatterIsoUTCNoMillis;
	private final DateTimeFormatter dtFormatterDateOnly;

	public EditorLogicDate()
	{
		// The time zone is read once per editor, so a change in the settings only applies to
		// editors created afterwards.
		timeZone = AppProperties.INSTANCE.getDateDisplayTimeZone();
		dtFormatterDefault = Formatters.getDefaultFormatter(timeZone);
		dtFormatterIsoUTC = Formatters.getIsoUTCFormatter();
		dtFormatterIsoOffset = Formatters.getIsoWithOffsetFormatter();
		dtFormatterIsoUTCNoMillis = Formatters.getIsoUTCFormatterNoMillis();
		dtFormatterDateOnly = Formatters.getDefaultDateFormatter(timeZone);
	}

	@Override
	public Date getValue(String valueAsText) throws JsonParseException
	{
		String input = valueAsText.trim();

		// The first formatter that reads the text wins. Text without an offset is taken in the
		// display time zone; the ISO formatters also read any offset.
		for (DateTimeFormatter formatter : new DateTimeFormatter[] { dtFormatterDefault, dtFormatterIsoUTC,
				dtFormatterIsoUTCNoMillis, dtFormatterDateOnly })
		{
			try
			{
				// Joda throws IllegalArgumentException for text a formatter cannot read, and the
				// loop then tries the next formatter.
				return formatter.parseDateTime(input).toDate();
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		// Empty text fails every formatter and ends here.
		throw new JsonParseException("Invalid date", 0, 1, 1);
	}

	@Override
	public String setValue(Date value)
	{
		// The value must not be null.
		DateTime dateTime = Formatters.convertToTimeZone(value, timeZone);

		// The display format is read at each call, unlike the time zone.
		if (AppProperties.INSTANCE.getDateDisplayFormat() == DateDisplayFormat.ISO)
		{
			// "UTC" shows the official ISODate form ending in Z, any other zone its offset.
			if (timeZone.equals("UTC"))
			{
				return dtFormatterIsoUTC.print(dateTime);
			}
			return dtFormatterIsoOffset.print(dateTime);
		}
		return dtFormatterDefault.print(dateTime);
	}
}
