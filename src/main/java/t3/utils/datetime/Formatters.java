package t3.utils.datetime;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * The date and time formatters used to show and read dates. Every formatter prints and parses the
 * same text, so a shown date can be read back.
 * <p>
 * Time zones are given by id, e.g. "UTC" or "Europe/Berlin"; a null id stands for the zone of the
 * machine. An unknown id throws IllegalArgumentException.
 * </p>
 */
public final class Formatters {

    /**
     * The patterns carry no zone, so parsed text gets the formatter's zone; the same text read
     * with two zone ids gives two instants.
     */
    private static final String DEFAULT_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Holds only static factories and is never instantiated.
     */
    private Formatters() {
    }

    /**
     * Returns the non-ISO date and time form, e.g. "2017-03-01 14:05:09.123", in the given zone.
     */
    public static DateTimeFormatter getDefaultFormatter(String tzId) {
        return DateTimeFormat.forPattern(DEFAULT_DATE_TIME_PATTERN).withZone(DateTimeZone.forID(tzId));
    }

    /**
     * Returns the non-ISO date-only form, e.g. "2017-03-01", in the given zone. A parsed date is
     * midnight in that zone.
     */
    public static DateTimeFormatter getDefaultDateFormatter(String tzId) {
        return DateTimeFormat.forPattern(DEFAULT_DATE_PATTERN).withZone(DateTimeZone.forID(tzId));
    }

    /**
     * Returns the ISO form in UTC with milliseconds, e.g. "2017-03-01T13:05:09.123Z". It prints any
     * date in UTC and parses text with "Z" or with an offset.
     */
    public static DateTimeFormatter getIsoUTCFormatter() {
        // Text with an offset is parsed to the same instant, but it is printed in UTC, so the
        // offset is lost.
        return ISODateTimeFormat.dateTime().withZoneUTC();
    }

    /**
     * Returns the ISO form with milliseconds in the date's own zone, e.g.
     * "2017-03-01T14:05:09.123+01:00", or with "Z" when the offset is zero.
     */
    public static DateTimeFormatter getIsoWithOffsetFormatter() {
        // With no zone set, a parsed date keeps its instant but comes back in the machine's zone,
        // not the offset written in the text.
        return ISODateTimeFormat.dateTime();
    }

    /**
     * Returns the ISO form in UTC without milliseconds, e.g. "2017-03-01T13:05:09Z".
     */
    public static DateTimeFormatter getIsoUTCFormatterNoMillis() {
        return ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();
    }

    /**
     * Returns the ISO form without milliseconds in the date's own zone, e.g.
     * "2017-03-01T14:05:09+01:00".
     */
    public static DateTimeFormatter getIsoWithOffsetFormatterNoMillis() {
        return ISODateTimeFormat.dateTimeNoMillis();
    }

    /**
     * Returns the ISO date-only form, e.g. "2017-03-01". A parsed date is midnight UTC.
     */
    public static DateTimeFormatter getIsoDateOnlyFormatter() {
        return ISODateTimeFormat.date().withZoneUTC();
    }

    /**
     * Returns the instant as a DateTime in the given zone. The instant may be a {@link java.util.Date},
     * a Long of milliseconds since the epoch, another DateTime or anything else Joda-Time accepts as
     * an instant; null stands for now.
     */
    public static DateTime convertToTimeZone(Object instant, String tzId) {
        // Only the zone of the fields changes, not the instant; e.g. Long 0 in "Europe/Berlin" is
        // 1970-01-01T01:00+01:00.
        return new DateTime(instant, DateTimeZone.forID(tzId));
    }
}
