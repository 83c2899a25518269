// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.DumbAware: marks what may run while indexes are built.
package com.intellij.openapi.project;

public interface DumbAware {
}
