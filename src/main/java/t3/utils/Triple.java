package t3.utils;

/**
 * Three values kept together. The fields are public and may be changed by whoever holds the
 * triple, e.g. counters that a method fills in for its caller.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 * @param <C> type of the third value
 */
public class Triple<A, B, C> {
    /**
     * The first value.
     */
    public A first;

    /**
     * The second value.
     */
    public B second;

    /**
     * The third value.
     */
    public C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
