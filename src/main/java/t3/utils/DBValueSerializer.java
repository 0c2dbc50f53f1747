package t3.utils;

import java.util.ArrayList;

/**
 * Writes values, fields and documents as text in one syntax.
 */
public interface DBValueSerializer {
    /**
     * The serialized text, with the areas that another tool may not read back.
     */
    class Result {
        public String text;
        public ArrayList<Range> nonPortable;
    }

    Result serialize(Object value);

    Result serialize(Object value, SerializationOption option);
}
