// Stand-in for the IntelliJ Platform's com.intellij.ide.util.PropertiesComponent: the IDE's key-value settings, kept in memory.
package com.intellij.ide.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PropertiesComponent {
    private static final PropertiesComponent INSTANCE = new PropertiesComponent();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static PropertiesComponent getInstance() {
        return INSTANCE;
    }

    public String getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, String value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    public int getInt(String name, int defaultValue) {
        String value = values.get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
