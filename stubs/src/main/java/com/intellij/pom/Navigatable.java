// Stand-in for the IntelliJ Platform's com.intellij.pom.Navigatable: something the IDE can navigate to.
package com.intellij.pom;

public interface Navigatable {
    default void navigate(boolean requestFocus) {
    }
}
