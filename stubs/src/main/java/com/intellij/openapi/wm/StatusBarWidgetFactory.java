// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.StatusBarWidgetFactory: makes a status bar widget for a project.
package com.intellij.openapi.wm;

import com.intellij.openapi.util.Disposer;

import com.intellij.openapi.project.Project;

public interface StatusBarWidgetFactory {
    String getId();

    String getDisplayName();

    default boolean isAvailable(Project project) {
        return true;
    }

    default boolean canBeEnabledOn(StatusBar statusBar) {
        return true;
    }

    StatusBarWidget createWidget(Project project);

    default void disposeWidget(StatusBarWidget widget) {
        com.intellij.openapi.util.Disposer.dispose(widget);
    }
}
