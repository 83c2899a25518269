// Stand-in for the IntelliJ Platform's com.intellij.openapi.extensions.ExtensionsArea: the extension points of the application or a project.
package com.intellij.openapi.extensions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.huawei.stubs.ide.PluginRegistry;

public class ExtensionsArea {
    private final Map<String, ExtensionPoint<?>> points = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> ExtensionPoint<T> getExtensionPoint(ExtensionPointName<T> name) {
        return (ExtensionPoint<T>) points.computeIfAbsent(name.getName(), n -> new ExtensionPoint<>(n,
            PluginRegistry.getInstance().getExtensionPointInterface(n)));
    }
}
