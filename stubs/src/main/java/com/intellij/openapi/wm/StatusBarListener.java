// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.StatusBarListener: told when status bar widgets change.
package com.intellij.openapi.wm;

public interface StatusBarListener {
    default void widgetAdded(StatusBarWidget widget, String anchor) {
    }

    default void widgetUpdated(String id) {
    }

    default void widgetRemoved(String id) {
    }
}
