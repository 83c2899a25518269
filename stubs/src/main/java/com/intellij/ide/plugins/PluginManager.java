// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.PluginManager: enables and disables plug-ins.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

public final class PluginManager {
    private PluginManager() {
    }

    public static IdeaPluginDescriptor[] getPlugins() {
        return PluginManagerCore.getLoadedPlugins().toArray(new IdeaPluginDescriptor[0]);
    }

    /**
     * The disabled state is kept only in memory here, while the platform persists disabled
     * plug-ins across restarts.
     */
    public static boolean disablePlugin(String id) {
        PluginManagerCore.setDisabled(PluginId.getId(id), true);
        return true;
    }

    public static boolean enablePlugin(String id) {
        PluginManagerCore.setDisabled(PluginId.getId(id), false);
        return true;
    }
}
