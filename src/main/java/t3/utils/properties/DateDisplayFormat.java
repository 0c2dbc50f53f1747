package t3.utils.properties;

/**
 * How dates are shown in the documents view and editors.
 */
public enum DateDisplayFormat {
    /**
     * ISO 8601, e.g. "2017-03-01T13:05:09.123Z" in UTC or with the offset of the display time zone.
     */
    ISO,
    /**
     * The plain form "2017-03-01 14:05:09.123" in the display time zone.
     */
    DEFAULT
}
