// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.cl.PluginAwareClassLoader: the class loader of a plug-in, which knows its descriptor.
package com.intellij.ide.plugins.cl;

import com.intellij.openapi.extensions.PluginDescriptor;

public interface PluginAwareClassLoader {
    PluginDescriptor getPluginDescriptor();
}
