// Stand-in for the IntelliJ Platform's com.intellij.util.Query: the results of a search.
package com.intellij.util;

import java.util.Collection;

public interface Query<T> {
    Collection<T> findAll();
}
