// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.registry.Registry: the IDE's registry keys: the platform's and those plugin.xml declares.
package com.intellij.openapi.util.registry;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.ConcurrentHashMap;

/** Registry keys; a key nobody declared is missing, as in the IDE. */
public final class Registry {
    private static final Map<String, RegistryValue> VALUES = new ConcurrentHashMap<>();

    static {
        addKey("ide.browser.jcef.enabled", "true");
        addKey("ide.browser.jcef.osr.enabled", "true");
        addKey("ide.browser.jcef.gpu.disable", "false");
        addKey("ide.browser.jcef.sandbox.enable", "true");
        addKey("ide.browser.jcef.out-of-process.enabled", "false");
    }

    private Registry() {
    }

    /** Declares a key with its default value (the host calls this for each registryKey of plugin.xml). */
    public static void addKey(String key, String defaultValue) {
        VALUES.putIfAbsent(key, new RegistryValue(key, defaultValue));
    }

    public static RegistryValue get(String key) {
        RegistryValue value = VALUES.get(key);
        if (value == null) {
            throw new MissingResourceException("Registry key " + key + " is not defined", Registry.class.getName(), key);
        }
        return value;
    }

    public static boolean is(String key) {
        return get(key).asBoolean();
    }
}
