/*
 * Immutable pair that HttpClient uses to return a result code with optional data.
 */
package com.taltero.mobile.core.net;

public final class Tuple<E, T> {
    public final E first;
    public final T second;

    public Tuple(E first, T second) {
        this.first = first;
        this.second = second;
    }

    /**
     * second is null, as in every failure result from HttpClient, so check first before reading
     * second.
     */
    public Tuple(E first) {
        this.first = first;
        this.second = null;
    }
}
