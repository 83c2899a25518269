// Stand-in for the IntelliJ Platform's com.intellij.openapi.extensions.ExtensionPoint: one extension point with its extensions.
package com.intellij.openapi.extensions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.huawei.stubs.ide.PluginRegistry;

/**
 * Lists the registry's extensions under this name, then those from registerExtension;
 * getExtensions types its array by the point's interface, else Object.
 */
public class ExtensionPoint<T> {
    private final String name;
    private final String interfaceName;
    private final List<T> added = new CopyOnWriteArrayList<>();

    ExtensionPoint(String name, String interfaceName) {
        this.name = name;
        this.interfaceName = interfaceName;
    }

    @SuppressWarnings("unchecked")
    public List<T> getExtensionList() {
        List<T> list = new ArrayList<>();
        for (Object extension : PluginRegistry.getInstance().getExtensionInstances(name)) {
            list.add((T) extension);
        }
        list.addAll(added);
        return list;
    }

    @SuppressWarnings("unchecked")
    public T[] getExtensions() {
        List<T> list = getExtensionList();
        Class<?> type = interfaceName != null ? PluginRegistry.getInstance().loadClass(interfaceName) : Object.class;
        return list.toArray((T[]) java.lang.reflect.Array.newInstance(type, list.size()));
    }

    public void registerExtension(T extension) {
        added.add(extension);
    }
}
