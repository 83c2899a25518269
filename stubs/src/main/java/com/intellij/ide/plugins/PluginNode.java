// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.PluginNode: a plug-in offered by a marketplace.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

public class PluginNode implements IdeaPluginDescriptor {
    private final PluginId pluginId;
    private final String name;
    private final String version;

    public PluginNode(PluginId pluginId, String name, String version) {
        this.pluginId = pluginId;
        this.name = name;
        this.version = version;
    }

    public PluginId getPluginId() {
        return pluginId;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Always null here, while the platform's node carries the since-build read from the
     * repository.
     */
    @Override
    public String getSinceBuild() {
        return null;
    }

    @Override
    public java.nio.file.Path getPluginPath() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
