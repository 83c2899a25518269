package com.huawei.fixbot.common.utils;

/**
 * An immutable pair read through its public fields.
 *
 * @param <A> type of the left value
 * @param <B> type of the right value
 */
public class Tuple2<A, B> {
    public final A left;
    public final B right;

    public Tuple2(A left, B right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public String toString() {
        return "Tuple2{" + "left=" + left + ", right=" + right + '}';
    }
}
