// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ShortcutSet: the shortcuts of an action.
package com.intellij.openapi.actionSystem;

public interface ShortcutSet {
    Shortcut[] getShortcuts();
}
