package t3.utils.document;

import java.util.UUID;

import org.bson.types.Binary;

/**
 * The subtypes of binary values and their descriptions.
 */
public final class BinaryTypeId {
    /**
     * The subtypes offered for selection, in display order.
     */
    public static final byte[] KNOWNTYPEIDS = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, (byte) 0x80};

    private BinaryTypeId() {
    }

    /**
     * @return a short name of the subtype, e.g. "UUID"; the hex code for an unknown subtype
     */
    public static String getShortDesc(byte typeId) {
        switch (typeId) {
            case 0x00:
                return "Generic";
            case 0x01:
                return "Function";
            case 0x02:
                return "Binary (old)";
            case 0x03:
                return "Legacy UUID";
            case 0x04:
                return "UUID";
            case 0x05:
                return "MD5";
            // The cast is needed because 0x80 is outside the byte range; it stands for the subtype
            // value 0x80.
            case (byte) 0x80:
                return "User defined";
            default:
                // Masked so the code prints as unsigned: (byte) 0x81 gives "0x81".
                return String.format("0x%02X", typeId & 0xFF);
        }
    }

    /**
     * @return the hex code and the name of the subtype, e.g. "0x04: UUID"
     */
    public static String getLongDesc(byte typeId) {
        return String.format("0x%02X: %s", typeId & 0xFF, getShortDesc(typeId));
    }

    /**
     * @return the subtype of a binary field: the type of a {@link Binary}, 3 for a {@link UUID}
     *         and 0 for a plain byte array or any other value
     */
    public static byte getBinaryType(Field field) {
        Object value = field.getValue();
        if (value instanceof Binary) {
            return ((Binary) value).getType();
        }
        if (value instanceof UUID) {
            // A UUID counts as the legacy subtype 3, not 4.
            return 0x03;
        }
        return 0x00;
    }
}
