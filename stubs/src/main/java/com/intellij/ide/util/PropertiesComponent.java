// Stand-in for the IntelliJ Platform's com.intellij.ide.util.PropertiesComponent: the IDE's key-value settings, saved in its configuration folder.
package com.intellij.ide.util;

import com.huawei.stubs.ide.ConfigFile;

public class PropertiesComponent {
    private static final PropertiesComponent INSTANCE = new PropertiesComponent();

    private final ConfigFile values = new ConfigFile("other.properties");

    public static PropertiesComponent getInstance() {
        return INSTANCE;
    }

    public String getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, String value) {
        values.set(name, value);
    }

    public int getInt(String name, int defaultValue) {
        String value = values.get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            // The value is trimmed first here, while the platform parses it untrimmed.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
