/*
 * Checks that the UUID, legacy UUID and MD5 formatters turn 16 bytes into upper-case hex text and
 * parse text back to the same bytes. It also checks how MongoDbVersion recognises shell version
 * strings and compares them against a major and minor number.
 */
package t3.utils.mongodb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BinaryFormattersTest {
    /**
     * Holds the values 0 to 15, so each byte's place in the formatted text can be read straight
     * off the output.
     */
    private static final byte[] BYTES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    @Test
    public void convertsUuidAndMd5TextToBytesAndBack() {
        UUIDFormatter uuid = new UUIDFormatter();
        assertEquals("00010203-0405-0607-0809-0A0B0C0D0E0F", uuid.toString(BYTES));
        assertArrayEquals(BYTES, uuid.fromString("00010203-0405-0607-0809-0a0b0c0d0e0f"));

        // The legacy form shows the bytes in the reversed order of each half.
        LUUIDFormatter luuid = new LUUIDFormatter();
        // The first half, 00 to 07, comes out as 0706050403020100, and the second half, 08 to 0F,
        // comes out as 0F0E0D0C0B0A0908. The text is then split 8-4-4-4-12 with dashes.
        assertEquals("07060504-0302-0100-0F0E-0D0C0B0A0908", luuid.toString(BYTES));
        assertArrayEquals(BYTES, luuid.fromString(luuid.toString(BYTES)));

        MD5Formatter md5 = new MD5Formatter();
        assertEquals("000102030405060708090A0B0C0D0E0F", md5.toString(BYTES));
        // The parser accepts spaces between byte pairs and lower-case digits.
        assertArrayEquals(BYTES, md5.fromString("00 01 02 03 04 05 06 07 08 09 0a 0b 0c 0d 0e 0f"));
        // "ab-cd" holds four hex digits, and the dash is not counted among them.
        assertEquals("Expected 32 valid characters, detected 4.", md5.getHint("ab-cd"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesUuidTextOfTheWrongLength() {
        new UUIDFormatter().fromString("0001");
    }

    @Test
    public void checksShellVersions() {
        assertTrue(MongoDbVersion.isVersionNumber("3.6.1"));
        // A two-part version such as "4.0" is not taken as a version number.
        assertFalse(MongoDbVersion.isVersionNumber("4.0"));
        assertTrue(MongoDbVersion.isAtLeast("3.6.1", 3, 4));
        // A major of 4 above 3 passes even though its minor of 0 is below 6.
        assertTrue(MongoDbVersion.isAtLeast("4.0.0", 3, 6));
        assertFalse(MongoDbVersion.isAtLeast("3.6.1", 4, 0));
    }
}
