// Stand-in for the IntelliJ Platform's com.intellij.ide.ui.LafManager: the IDE's look and feel.
package com.intellij.ide.ui;

public class LafManager {
    private static final LafManager INSTANCE = new LafManager();

    public static LafManager getInstance() {
        return INSTANCE;
    }
}
