// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.PluginStateManager: holds the plug-in state listeners.
package com.intellij.ide.plugins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PluginStateManager {
    private static final List<PluginStateListener> LISTENERS = new CopyOnWriteArrayList<>();

    private PluginStateManager() {
    }

    public static void addStateListener(PluginStateListener listener) {
        LISTENERS.add(listener);
    }
}
