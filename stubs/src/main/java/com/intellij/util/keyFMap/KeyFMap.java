// Stand-in for the IntelliJ Platform's com.intellij.util.keyFMap.KeyFMap: an immutable map of user data keys.
package com.intellij.util.keyFMap;

import java.util.LinkedHashMap;
import java.util.Map;

import com.intellij.openapi.util.Key;

public final class KeyFMap {
    private final Map<Key<?>, Object> map;

    public KeyFMap(Map<Key<?>, Object> map) {
        this.map = new LinkedHashMap<>(map);
    }

    public Key<?>[] getKeys() {
        return map.keySet().toArray(new Key<?>[0]);
    }

    @SuppressWarnings("unchecked")
    public <V> V get(Key<V> key) {
        return (V) map.get(key);
    }
}
