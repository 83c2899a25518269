package com.huawei.utcore.common.bean;

/**
 * An operation on three arguments that returns nothing.
 */
@FunctionalInterface
public interface TriConsumer<A, B, C> {
    void accept(A a, B b, C c);
}
