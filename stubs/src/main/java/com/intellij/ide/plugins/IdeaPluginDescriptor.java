// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.IdeaPluginDescriptor: a loaded plug-in's descriptor.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginDescriptor;

public interface IdeaPluginDescriptor extends PluginDescriptor {
    boolean isEnabled();
}
