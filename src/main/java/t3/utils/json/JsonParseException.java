package t3.utils.json;

/**
 * Thrown when a JSON text cannot be parsed. It carries the offset of the error in the parsed
 * text and the 1-based line and column of that offset.
 */
public class JsonParseException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * An index into the parsed text, counted from 0, unlike line and column, which count from 1.
     */
    private final int errPos;
    private final int line;
    private final int column;
    /**
     * Not final and not a constructor argument, because the caller sets it after catching; it
     * stays 0 until then.
     */
    private int errCode;

    /**
     * @param message the description of the error, returned by {@link #getMessage()}
     * @param errPos the offset of the error in the parsed text
     * @param line the 1-based line of the error
     * @param column the 1-based column of the error
     */
    public JsonParseException(String message, int errPos, int line, int column) {
        super(message);
        this.errPos = errPos;
        this.line = line;
        this.column = column;
    }

    /**
     * @return the offset of the error in the parsed text
     */
    public int getErrPos() {
        return errPos;
    }

    /**
     * @return the 1-based line of the error
     */
    public int getLine() {
        return line;
    }

    /**
     * @return the 1-based column of the error
     */
    public int getColumn() {
        return column;
    }

    /**
     * @return the code set by the caller to tell which input failed, 0 if none was set
     */
    public int getErrCode() {
        return errCode;
    }

    /**
     * Sets a caller-defined code that tells which input failed, e.g. the query or the sort.
     *
     * @param errCode the code
     */
    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }
}
