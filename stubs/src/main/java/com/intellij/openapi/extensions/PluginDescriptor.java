// Stand-in for the IntelliJ Platform's com.intellij.openapi.extensions.PluginDescriptor: what a plug-in's plugin.xml says about it.
package com.intellij.openapi.extensions;

import java.nio.file.Path;

public interface PluginDescriptor {
    PluginId getPluginId();

    String getName();

    String getVersion();

    String getSinceBuild();

    Path getPluginPath();
}
