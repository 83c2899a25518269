// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.InstalledPluginsState: which plug-ins were updated in this session.
package com.intellij.ide.plugins;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.intellij.openapi.extensions.PluginId;

public class InstalledPluginsState {
    private static final InstalledPluginsState INSTANCE = new InstalledPluginsState();

    private final Set<PluginId> updated = ConcurrentHashMap.newKeySet();

    public static InstalledPluginsState getInstance() {
        return INSTANCE;
    }

    public boolean wasUpdated(PluginId id) {
        return updated.contains(id);
    }

    void onUpdated(PluginId id) {
        updated.add(id);
    }
}
