package t3.utils;

/**
 * A pair of values. The fields are public and may be changed by whoever holds the tuple.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class Tuple<A, B> {
    /**
     * The first value.
     */
    public A first;

    /**
     * The second value.
     */
    public B second;

    public Tuple(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
