// Stand-in for the IntelliJ Platform's com.intellij.util.Function: a function of one value.
package com.intellij.util;

@FunctionalInterface
public interface Function<Param, Result> {
    Result fun(Param param);
}
