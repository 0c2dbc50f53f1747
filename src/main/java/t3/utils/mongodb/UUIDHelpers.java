package t3.utils.mongodb;

import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.bson.types.Binary;

/**
 * Helpers for UUIDs stored as 16 bytes of BSON binary data.
 */
public final class UUIDHelpers {

    private UUIDHelpers() {
    }

    /**
     * Converts between the legacy Java byte order of a UUID (binary subtype 3) and the standard
     * order by reversing bytes 0-7 and bytes 8-15. The conversion is its own inverse. A new array is
     * returned; null gives null, and an array that is not 16 bytes long comes back as an unchanged
     * copy.
     */
    public static byte[] convertBetweenLUUIDandUUID(byte[] data) {
        if (data == null) {
            return null;
        }
        // The copy is made first, so any length other than 16 comes back as a copy and the
        // caller's array is never changed.
        byte[] result = data.clone();
        if (result.length == 16) {
            for (int i = 0; i < 8; i++) {
                // Reads from data, not result, so no swapped byte is read back: result[0] gets
                // data[7] and result[7] gets data[0].
                result[i] = data[7 - i];
                result[8 + i] = data[15 - i];
            }
        }
        return result;
    }

    /**
     * Returns the value the driver stores for a UUID: binary subtype 3 with the bytes in the legacy Java order.
     */
    public static Binary toLegacyBinary(UUID uuid) {
        // ByteBuffer writes big-endian, most significant bits first, which is the standard order;
        // the conversion then gives the legacy one.
        byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
        return new Binary((byte) 3, convertBetweenLUUIDandUUID(bytes));
    }

    /**
     * Returns 16 bytes as upper-case hex in the 8-4-4-4-12 form, e.g.
     * "00112233-4455-6677-8899-AABBCCDDEEFF", like {@link UUIDFormatter}. Any other length is
     * returned as plain hex; null gives null.
     */
    public static String toString(byte[] data) {
        if (data == null) {
            return null;
        }
        String hex = BaseEncoding.base16().encode(data);
        if (data.length != 16) {
            return hex;
        }
        // 32 hex digits are cut at 8, 12, 16 and 20 into the 8-4-4-4-12 groups.
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
    }
}
