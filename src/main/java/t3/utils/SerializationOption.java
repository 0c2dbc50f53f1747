package t3.utils;

/**
 * Tells a serializer how to write a single field.
 */
public enum SerializationOption {
    /**
     * The field is written the usual way, with its own name as the key.
     */
    NONE,
    /**
     * Only the value of the field is written, without a key.
     */
    FIELD_VALUE_ONLY,
    /**
     * The field is written with its dotted path from the document root as the key.
     */
    FIELD_WITH_FULL_PATHNAME
}
