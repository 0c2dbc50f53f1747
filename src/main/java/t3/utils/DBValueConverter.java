package t3.utils;

import t3.utils.document.Field;
import t3.utils.document.FieldType;

/**
 * Converts the values of a database to and from the text and the types that the views show.
 */
public interface DBValueConverter {
    /**
     * @return the serializer that writes values and documents as JSON text
     */
    DBValueSerializer getJsonSerializer();

    /**
     * @return the value a new field of the given type starts with
     */
    Object defaultFieldValue(FieldType type);

    /**
     * @return the types a value can be given in an editor
     */
    FieldType[] getEditableTypes();

    /**
     * @return the value of the field as one line of display text
     */
    String convertToDisplayString(Field field);

    /**
     * @return the value as text, with the binary subtype named when <tt>addBinDataDescription</tt> is set
     */
    String convertValueToString(Object object, boolean addBinDataDescription);

    /**
     * @return the value as text, without a binary subtype description
     */
    default String convertValueToString(Object object) {
        return convertValueToString(object, false);
    }

    /**
     * @return the value of the field as the database stores it; objects and arrays become database objects
     */
    Object convertFieldValueToDBValue(Field field);
}
