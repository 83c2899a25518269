// Stand-in for the IntelliJ Platform's com.intellij.util.PairConsumer: a consumer of two values.
package com.intellij.util;

@FunctionalInterface
public interface PairConsumer<T, U> {
    void consume(T t, U u);
}
