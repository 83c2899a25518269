// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.PluginManagerCore: the loaded plug-ins (here the one the host loaded).
package com.intellij.ide.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.intellij.openapi.extensions.PluginId;

/** The plug-ins the host loaded, with their enabled state. */
public final class PluginManagerCore {
    private static final Map<PluginId, IdeaPluginDescriptor> PLUGINS = new ConcurrentHashMap<>();
    private static final Set<PluginId> DISABLED = ConcurrentHashMap.newKeySet();

    private PluginManagerCore() {
    }

    /** Called by the host for each plug-in it loads. */
    public static void addPlugin(IdeaPluginDescriptor descriptor) {
        PLUGINS.put(descriptor.getPluginId(), descriptor);
    }

    public static List<IdeaPluginDescriptor> getLoadedPlugins() {
        return new ArrayList<>(PLUGINS.values());
    }

    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        return id == null ? null : PLUGINS.get(id);
    }

    public static boolean isDisabled(PluginId id) {
        return DISABLED.contains(id);
    }

    static void setDisabled(PluginId id, boolean disabled) {
        if (disabled) {
            DISABLED.add(id);
        } else {
            DISABLED.remove(id);
        }
    }

    public static boolean isCompatible(IdeaPluginDescriptor descriptor) {
        return true;
    }
}
