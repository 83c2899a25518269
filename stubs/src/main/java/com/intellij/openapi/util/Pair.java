// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.Pair: a pair of values.
package com.intellij.openapi.util;

import java.util.Objects;

public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(A first, B second) {
        return new Pair<>(first, second);
    }

    public static <A, B> Pair<A, B> pair(A first, B second) {
        return new Pair<>(first, second);
    }

    @SuppressWarnings("unchecked")
    public static <A, B> Pair<A, B> empty() {
        return (Pair<A, B>) EMPTY;
    }

    private static final Pair<Object, Object> EMPTY = new Pair<>(null, null);

    public final A getFirst() {
        return first;
    }

    public final B getSecond() {
        return second;
    }

    /**
     * Uses instanceof, so a subclass instance can equal a Pair; the IntelliJ Platform's
     * Pair.equals requires the same class.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && Objects.equals(first, ((Pair<?, ?>) o).first) && Objects.equals(second, ((Pair<?, ?>) o).second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "<" + first + "," + second + ">";
    }
}
