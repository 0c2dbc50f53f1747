package t3.utils.export;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of a CSV export: separator, quote, header, the fields that become the columns, and
 * how nulls and control characters are written.
 */
public class CsvOptions {
    /**
     * Written between the fields of a line.
     */
    public char delimiter = ',';
    /** The quote character, null for no quoting. */
    public Character encapsulator = '"';
    public boolean isAddColHeaders = true;
    /** The dotted path names of the fields that become the columns, in order. */
    public List<String> selectedFields = new ArrayList<>();
    /**
     * True writes a null value as an empty field.
     */
    public boolean isLeaveNullEmpty = false;
    public boolean isEscapeControlChars = false;
}
