package com.huawei.utcore.common.bean;

/**
 * An operation on four arguments that returns nothing.
 */
@FunctionalInterface
public interface QuadConsumer<A, B, C, D> {
    void accept(A a, B b, C c, D d);
}
