// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.CustomShortcutSet: a set of shortcuts given in code.
package com.intellij.openapi.actionSystem;

public class CustomShortcutSet implements ShortcutSet {
    private final Shortcut[] shortcuts;

    public CustomShortcutSet(Shortcut... shortcuts) {
        this.shortcuts = shortcuts;
    }

    public static CustomShortcutSet fromString(String... keyboardShortcuts) {
        Shortcut[] shortcuts = new Shortcut[keyboardShortcuts.length];
        for (int i = 0; i < keyboardShortcuts.length; i++) {
            shortcuts[i] = KeyboardShortcut.fromString(keyboardShortcuts[i]);
        }
        return new CustomShortcutSet(shortcuts);
    }

    @Override
    public Shortcut[] getShortcuts() {
        return shortcuts.clone();
    }
}
