// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.KeyWithDefaultValue: a key whose value is a default until set.
package com.intellij.openapi.util;

public class KeyWithDefaultValue<T> extends Key<T> {
    private final T defaultValue;

    public KeyWithDefaultValue(String name, T defaultValue) {
        super(name);
        this.defaultValue = defaultValue;
    }

    public static <T> KeyWithDefaultValue<T> create(String name, T defaultValue) {
        return new KeyWithDefaultValue<>(name, defaultValue);
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    public T get(UserDataHolder holder) {
        T value = super.get(holder);
        return value == null ? defaultValue : value;
    }
}
