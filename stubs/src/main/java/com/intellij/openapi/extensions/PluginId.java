// Stand-in for the IntelliJ Platform's com.intellij.openapi.extensions.PluginId: a plug-in's id.
package com.intellij.openapi.extensions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Interns ids by string, so equal strings share one instance, ordered by that string.
 */
public final class PluginId implements Comparable<PluginId> {
    private static final Map<String, PluginId> IDS = new ConcurrentHashMap<>();

    private final String idString;

    private PluginId(String idString) {
        this.idString = idString;
    }

    public static PluginId getId(String idString) {
        return IDS.computeIfAbsent(idString, PluginId::new);
    }

    public String getIdString() {
        return idString;
    }

    @Override
    public int compareTo(PluginId other) {
        return idString.compareTo(other.idString);
    }

    @Override
    public String toString() {
        return idString;
    }
}
