// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.registry.RegistryValue: one registry key's value.
package com.intellij.openapi.util.registry;

public class RegistryValue {
    private final String key;
    private volatile String value;

    RegistryValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean asBoolean() {
        return Boolean.parseBoolean(value);
    }

    public String asString() {
        return value;
    }

    /**
     * Both setters only store the text; the IDE's also notify listeners.
     */
    public void setValue(boolean value) {
        this.value = Boolean.toString(value);
    }

    public void setValue(String value) {
        this.value = value;
    }
}
