package com.huawei.snap.code;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * 国际化资源包
 *
 */
public final class SpiritBundle extends DynamicBundle {

    /**
     * Single instance backing both get methods.
     */
    public static final SpiritBundle INSTANCE = new SpiritBundle();

    private SpiritBundle() {
        // The bundle name must stay equal to the PropertyKey resourceBundle values on get, or key
        // checks point at a different bundle.
        super("i18n.codespirit");
    }

    /**
     * gets message string
     *
     * @param key key
     * @return resource string
     */
    public static String get(
            @NotNull @PropertyKey(resourceBundle = "i18n.codespirit") String key) {
        return INSTANCE.getMessage(key);
    }

    /**
     * gets message string
     *
     * @param key key
     * @param params params
     * @return resource string
     */
    public static String get(
            @NotNull @PropertyKey(resourceBundle = "i18n.codespirit") String key,
            final Object... params) {
        return INSTANCE.getMessage(key, params);
    }
}
