/*
 * Converts a BSON timestamp, seconds plus an increment, to and from editable text, and can show a
 * live tool tip with how the typed text would be read. setValue prints the seconds in the app's
 * display time zone and format as "<date> (#<inc>)". getValue and the tool tip both run parse,
 * which accepts that shape, "Timestamp(<seconds>, <inc>)", a bare date or a bare count of seconds.
 * When getValue cannot read a date it returns the value last given to setValue. The tool tip
 * follows the same wireUp, activate, editOccured and deactivate sequence as the ObjectId editor.
 */
package t3.utils.docsview.mongodb.editors.logic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.types.BSONTimestamp;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

import t3.utils.OperatingSystem;
import t3.utils.datetime.Formatters;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.gui.ToolTipFactory;
import t3.utils.properties.AppProperties;
import t3.utils.properties.DateDisplayFormat;

public class EditorLogicTimestamp extends TextValueEditorLogic<BSONTimestamp>
{
	private Text text;
	/**
	 * Fallback for getValue until and between successful parses; replaced on each setValue.
	 */
	private BSONTimestamp originalValue = new BSONTimestamp();

	private ToolTip toolTip;
	private String toolTipMessageFormat;

	/**
	 * Holder for parse; a non-null result always has inc set, defaulting to 0, but dateTime may be
	 * null when only an increment was read.
	 */
	private class ParseResult
	{
		public DateTime dateTime = null;
		public Integer inc = null;
	}

	private final DateTimeFormatter dtFormatterDefault;
	private final DateTimeFormatter dtFormatterIsoUTC;
	private final DateTimeFormatter dtFormatterIsoOffset;
	private final DateTimeFormatter dtFormatterIsoUTCNoMillis;
	private final DateTimeFormatter dtFormatterIsoOffsetNoMillis;
	private final DateTimeFormatter dtFormatterDateOnly;
	private final DateTimeFormatter dtFormatterIsoDateOnly;

	private final Pattern patternDate_Format1;
	private final Pattern patterInc_Format1;
	private final Pattern patternDate_Format2;
	private final Pattern patternInc_Format2;

	public EditorLogicTimestamp()
	{
		dtFormatterDefault = Formatters.getDefaultFormatter(AppProperties.INSTANCE.getDateDisplayTimeZone());
		dtFormatterIsoUTC = Formatters.getIsoUTCFormatter();
		dtFormatterIsoOffset = Formatters.getIsoWithOffsetFormatter();
		dtFormatterIsoUTCNoMillis = Formatters.getIsoUTCFormatterNoMillis();
		dtFormatterIsoOffsetNoMillis = Formatters.getIsoWithOffsetFormatterNoMillis();
		dtFormatterDateOnly = Formatters.getDefaultDateFormatter(AppProperties.INSTANCE.getDateDisplayTimeZone());
		dtFormatterIsoDateOnly = Formatters.getIsoDateOnlyFormatter();

		// There are two possible input formats: "<date> (#<inc>)" and "Timestamp(<seconds>, <inc>)"
		patternDate_Format1 = Pattern.compile("^(.*?)\\(");
		// Format 1 takes everything before the first "(" as the date, and the digits between "(#"
		// and ")" or the end as the increment, e.g. "X (#5)" gives "X (" and "5".
		patterInc_Format1 = Pattern.compile("(?<=\\(#)\\s*\\d*\\s*(?=($|\\)))");

		// Format 2 takes the digits after "Timestamp(" up to a comma or the end, e.g.
		// "Timestamp(1600000000, 3)" gives "1600000000"; the increment pattern needs a comma after
		// a first argument of 1 to 50 non-comma characters and then gives "3".
		patternDate_Format2 = Pattern.compile("(?<=Timestamp\\()\\s*\\d{1,}\\s*(?=($|,))");
		patternInc_Format2 = Pattern.compile("(?<=((Timestamp\\([^,]{1,50}),))\\s*\\d*\\s*");

		if (OperatingSystem.isWindows())
		{
			toolTipMessageFormat =
					"Local:\t %s %n" +
							"ISO UTC:\t %s %n" +
							"RAW:\t %s %n" +
							"%nINC:\t %s ";
		}
		else
		{
			toolTipMessageFormat =
					"Local:   %s %n" +
							"ISO UTC: %s %n" +
							"RAW:     %s %n" +
							"%nINC:     %s";
		}
	}

	@Override
	public void wireUp(Text text)
	{
		super.wireUp(text);

		this.text = text;

		text.addTraverseListener(new TraverseListener()
		{
			@Override
			public void keyTraversed(TraverseEvent e)
			{
				if (e.detail == SWT.TRAVERSE_ESCAPE)
				{
					if (null != toolTip && toolTip.getVisible())
					{
						e.doit = false;

						deactivate();
					}
				}
			}
		});
	}

	public void editOccured()
	{
		updateToolTipMessage();
	}

	@Override
	public BSONTimestamp getValue(String valueAsText)
	{
		ParseResult pr = parse(valueAsText);

		// A missing date falls back even if an increment was read, since only a date can supply
		// the seconds.
		if (null == pr || null == pr.dateTime || null == pr.inc)
		{
			return originalValue;
		}
		else
		{
			// Integer division truncates toward zero, e.g. 1999 ms gives 1 s; the int cast cannot
			// overflow because parseDateTimeString rejects seconds outside the int range.
			return new BSONTimestamp((int) (pr.dateTime.getMillis() / 1000L), pr.inc.intValue());
		}
	}

	@Override
	public String setValue(BSONTimestamp value)
	{
		originalValue = value;

		// The int seconds are widened before scaling; 2000000000 s times 1000 would overflow an
		// int but fits a long.
		long milliseconds = originalValue.getTime() * 1000L;

		DateTime dateTime = Formatters.convertToTimeZone(milliseconds, AppProperties.INSTANCE.getDateDisplayTimeZone());

		String dateString;

		if (AppProperties.INSTANCE.getDateDisplayFormat() == DateDisplayFormat.ISO)
		{
			// ISO output uses the UTC formatter only when the display zone is exactly "UTC"; every
			// other zone prints with an explicit offset.
			if (AppProperties.INSTANCE.getDateDisplayTimeZone().equals("UTC"))
			{
				dateString = dtFormatterIsoUTC.print(dateTime);
			}
			else
			{
				dateString = dtFormatterIsoOffset.print(dateTime);
			}
		}
		else
		{
			dateString = dtFormatterDefault.print(dateTime);
		}

		// The result has the "<date> (#<inc>)" shape that the Format 1 patterns read back.
		return String.format("%s (#%d)", dateString, originalValue.getInc());
	}

	public void activate()
	{
		if (null == toolTip)
		{
			toolTip = ToolTipFactory.createManualToolTip(text,
					"Your input evaluates to:",
					"");
		}
		else
		{
			ToolTipFactory.updateToolTipPosition(toolTip, text);
		}

		updateToolTipMessage();

		toolTip.setVisible(true);
	}

	public void deactivate()
	{
		if (null != toolTip &&
				!toolTip.isDisposed())
		{
			toolTip.setVisible(false);
			toolTip.dispose();
			toolTip = null;
		}
	}


	private void updateToolTipMessage()
	{
		if (null == toolTip)
		{
			return;
		}

		String simple = "<unknown>";
		String iso = simple;
		String millis = simple;
		String inc = simple;

		ParseResult pr = parse(text.getText());

		if (null != pr && null != pr.dateTime)
		{
			DateTime dateTimeLocal = new DateTime(pr.dateTime.getMillis());
			DateTime dateTimeUTC = new DateTime(pr.dateTime.getMillis(), DateTimeZone.UTC);

			simple = dtFormatterDefault.print(dateTimeLocal);
			iso = dtFormatterIsoUTC.print(dateTimeUTC);
			// RAW shows whole seconds, e.g. 1600000000123 ms gives "1600000000 s".
			millis = Long.toString(pr.dateTime.getMillis() / 1000L) + " s";
		}

		// Whenever parse returns a result its inc is set, so INC is "<unknown>" only when the
		// whole text was unreadable.
		if (null != pr && null != pr.inc)
		{
			inc = pr.inc.toString();
		}

		toolTip.setMessage(String.format(toolTipMessageFormat, simple, iso, millis, inc));

		// Hide and show again so the tool tip picks up the new message
		toolTip.setVisible(false);
		toolTip.setVisible(true);
	}

	private ParseResult parse(String input)
	{
		ParseResult pr = new ParseResult();

		String stringDate = null;
		String stringInc = null;

		Matcher m = patternDate_Format1.matcher(input);

		if (m.find())
		{
			stringDate = m.group();
			// The match still ends with "(", so it is blanked and trimmed, e.g. "X (" becomes "X".
			stringDate = stringDate.replace('(', ' ').trim();
		}

		m = patterInc_Format1.matcher(input);

		if (m.find())
		{
			stringInc = m.group().trim();
		}

		// Format 2 is tried only when Format 1 missed a part, and any part it finds replaces the
		// Format 1 one.
		if (stringDate == null || stringInc == null)
		{
			m = patternDate_Format2.matcher(input);

			if (m.find())
			{
				stringDate = m.group().trim();
			}

			m = patternInc_Format2.matcher(input);

			if (m.find())
			{
				stringInc = m.group().trim();
			}
		}

		// With no pattern match at all the whole text is treated as a date or seconds, e.g.
		// "1600000000".
		if (stringDate == null && stringInc == null)
		{
			stringDate = input;
		}

		pr.dateTime = parseDateTimeString(stringDate);

		try
		{
			// A null or non-numeric increment throws NumberFormatException, which leaves inc null.
			pr.inc = Integer.valueOf(stringInc);

			if (pr.inc < 0)
			{
				// Negative increments are rejected
				pr.inc = null;
			}
		}
		catch (NumberFormatException ex)
		{
			// The increment is optional
		}

		// Null tells callers nothing was readable; getValue then returns the fallback and the tool
		// tip shows all parts as "<unknown>".
		if (pr.dateTime == null && pr.inc == null)
		{
			return null;
		}

		// A date without an increment, e.g. a bare seconds count, gets increment 0.
		if (pr.inc == null)
		{
			// If no increment was found, and there is a valid date time, set the inc to 0
			pr.inc = 0;
		}

		return pr;
	}

	private DateTime parseDateTimeString(String input)
	{
		DateTime inputAsDateTime = null;

		// The first formatter that parses wins, in this order: display-zone default, ISO UTC with
		// and then without millis, ISO offset with and then without millis, ISO date only,
		// display-zone date only, then bare seconds.
		input = input.trim();

		if (null == inputAsDateTime)
		{
			try
			{
				inputAsDateTime = dtFormatterDefault.parseDateTime(input);
			}
			catch (IllegalArgumentException e)
			{
			}
		}

		// Try user prefs time zone
		if (null == inputAsDateTime)
		{
			try
			{
				inputAsDateTime = dtFormatterDefault.parseDateTime(input);
			}
			catch (IllegalArgumentException e)
			{
			}
		}

		// Try UTC
		if (null == inputAsDateTime)
		{
			try
			{
				inputAsDateTime = dtFormatterIsoUTC.parseDateTime(input);
			}
			catch (IllegalArgumentException e)
			{
			}
		}

		if (null == inputAsDateTime)
		{
			try
			{
				inputAsDateTime = dtFormatterIsoUTCNoMillis.parseDateTime(input);
			}
			catch (IllegalArgumentException e)
			{
			}
		}

		if (null == inputAsDateTime)
		{
			try
			{
				inputAsDateTime = dtFormatterIsoOffset.parseDateTime(input);
			}
			catch (IllegalArgumentException e)
			{
			}
		}

		if (null == inputAsDateTime)
		{
			try
			{
				inputAsDateTime = dtFormatterIsoOffsetNoMillis.parseDateTime(input);
			}
			catch (IllegalArgumentException e)
			{
			}
		}

		// Date only
		if (null == inputAsDateTime)
		{
			try
			{
				inputAsDateTime = dtFormatterIsoDateOnly.parseDateTime(input);
			}
			catch (IllegalArgumentException e)
			{
			}
		}

		// Date only
		if (null == inputAsDateTime)
		{
			try
			{
				inputAsDateTime = dtFormatterDateOnly.parseDateTime(input);
			}
			catch (IllegalArgumentException e)
			{
			}
		}

		if (null == inputAsDateTime)
		{
			try
			{
				// Input can be numeric, assume seconds, convert to milliseconds
				Long milliseconds = Long.valueOf(input) * 1000L;

				inputAsDateTime = new DateTime(milliseconds);
			}
			catch (IllegalArgumentException e)
			{
			}
		}

		if (null != inputAsDateTime)
		{
			Long totalSeconds = inputAsDateTime.getMillis() / 1000L;

			// The seconds must fit in the timestamp's int field
			if (totalSeconds > Integer.MAX_VALUE || totalSeconds < Integer.MIN_VALUE)
			{
				inputAsDateTime = null;
			}
		}

		return inputAsDateTime;
	}
}
