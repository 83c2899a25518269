// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.PluginStateListener: told when a plug-in is installed or uninstalled.
package com.intellij.ide.plugins;

public interface PluginStateListener {
    default void install(IdeaPluginDescriptor descriptor) {
    }

    default void uninstall(IdeaPluginDescriptor descriptor) {
    }
}
