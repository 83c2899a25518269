// Stand-in for the IntelliJ Platform's com.intellij.pom.PomNamedTarget: a named target.
package com.intellij.pom;

public interface PomNamedTarget extends Navigatable {
    String getName();
}
