package com.huawei.utcore.common.bean;

/**
 * An operation on five arguments that returns nothing.
 */
@FunctionalInterface
public interface PentConsumer<A, B, C, D, E> {
    void accept(A a, B b, C c, D d, E e);
}
