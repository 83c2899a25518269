// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.ProjectManagerListener: told when a project opens or closes.
package com.intellij.openapi.project;

public interface ProjectManagerListener {
    default void projectClosing(Project project) {
    }
}
