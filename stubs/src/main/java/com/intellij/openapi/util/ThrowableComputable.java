// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.ThrowableComputable: a computation that may throw.
package com.intellij.openapi.util;

@FunctionalInterface
public interface ThrowableComputable<T, E extends Throwable> {
    T compute() throws E;
}
