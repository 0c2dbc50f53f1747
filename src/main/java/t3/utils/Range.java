package t3.utils;

/**
 * A range of character offsets in a text, from <tt>start</tt> up to <tt>end</tt>.
 */
public class Range {
    /**
     * The offset where the range begins.
     */
    public final int start;

    /**
     * The offset where the range ends.
     */
    public final int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
