// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.Computable: a computation.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Computable<T> {
    T compute();
}
