/*
 * Reads IntelliJ registry flags to decide whether JCEF off-screen rendering (OSR) is on. There is
 * one global IDE flag plus a product-specific flag, and the internal build
 * (VersionUtil.isInternal) picks the codemate keys while other builds pick the codearts keys.
 */
package com.huawei.codeelf.common.util;

import com.intellij.openapi.util.registry.Registry;

public class RegistryUtils {
    private static final String REGISTRY_IDE_OSR_KEY = "ide.browser.jcef.osr.enabled";
    private static final String REGISTRY_SNAP_OSR_KEY = "ide.browser.jcef.codearts.osr.enabled";
    private static final String REGISTRY_CODEMATE_OSR_KEY = "ide.browser.jcef.codemate.osr.enabled";
    private static final String REGISTRY_SNAP_EDITOR_OSR_KEY = "ide.browser.jcef.codearts.editor.osr.enabled";
    private static final String REGISTRY_CODEMATE_EDITOR_OSR_KEY = "ide.browser.jcef.codemate.editor.osr.enabled";

    /**
     * True only when both the global IDE flag and the product flag are set, so clearing either one
     * turns OSR off. The && short-circuits, so the product key is only read when the global key is
     * on.
     */
    public static boolean isOsrEnabled() {
        return Registry.is(REGISTRY_IDE_OSR_KEY) && Registry.is(VersionUtil.isInternal() ? REGISTRY_CODEMATE_OSR_KEY : REGISTRY_SNAP_OSR_KEY);
    }

    public static String getOsrKey() {
        return VersionUtil.isInternal() ? REGISTRY_CODEMATE_OSR_KEY : REGISTRY_SNAP_OSR_KEY;
    }

    public static String getOsrKeyText() {
        return VersionUtil.isInternal() ? REGISTRY_CODEMATE_OSR_KEY : REGISTRY_SNAP_OSR_KEY;
    }

    /**
     * Same two-flag rule as isOsrEnabled, but the second flag is the editor-specific key for the
     * current build.
     */
    public static boolean isEditorOsrEnabled() {
        return Registry.is(REGISTRY_IDE_OSR_KEY) && Registry.is(VersionUtil.isInternal() ? REGISTRY_CODEMATE_EDITOR_OSR_KEY : REGISTRY_SNAP_EDITOR_OSR_KEY);
    }
}
