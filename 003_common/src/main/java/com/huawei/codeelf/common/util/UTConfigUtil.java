/*
 * Decides which unit-test generation settings are shown and which default values they get. The
 * answer depends on whether the build is internal and which IDE family PluginInfoUtils reports.
 * getVisibleConfig builds the visibility map, hasUTConfig reports whether any setting is shown at
 * all, and getDefaultSettingValue supplies initial string values.
 */
package com.huawei.codeelf.common.util;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class UTConfigUtil {
    /**
     * Whether any UT config should be shown.
     * Internal versions always have UT config; otherwise it depends on {@link UTConfigUtil#getVisibleConfig()}.
     */
    public static boolean hasUTConfig() {
        // Short-circuits for internal builds. Otherwise it is true only if the map below has at
        // least one entry, and it is false for a non-internal build outside IDEA.
        return VersionUtil.isInternal() || !getVisibleConfig().isEmpty();
    }

    /**
     * Use {@link Map} to save which config must be visible.
     * @return Map<String, Boolean> getVisibleConfig().get(ITEM_KEY)
     */
    @NotNull
    public static Map<String, Boolean> getVisibleConfig() {
        // A new map on each call, so callers can change it freely. Only true values are ever
        // stored, so a missing key means the setting is hidden.
        Map<String, Boolean> VISIBLE = new HashMap<>();
        if (VersionUtil.isInternal()) {
            // In internal builds CLion and DevEco show only branch-depth coverage. IDEA shows 13
            // settings, and if both checks hold, both sets are added.
            if (PluginInfoUtils.isCLionVersion() || PluginInfoUtils.isDevEcoVersion()) {
                VISIBLE.put("ut.enable.branch.depth.coverage", true);
            }
            if (PluginInfoUtils.isIDEAVersion()) {
                VISIBLE.put("ut.check.test.framework", true);
                VISIBLE.put("ut.generate.assert.throw", true);
                VISIBLE.put("ut.generate.verification", true);
                VISIBLE.put("ut.generate.case.description", true);
                VISIBLE.put("ut.generate.assertion.message", true);
                VISIBLE.put("ut.generate.case.javadoc", true);
                VISIBLE.put("ut.use.h2.database", true);
                VISIBLE.put("ut.use.llm.enhance", true);
                VISIBLE.put("ut.use.rag", true);
                VISIBLE.put("ut.method.name.style", true);
                VISIBLE.put("ut.method.name.suffix", true);
                VISIBLE.put("ut.method.name.template", true);
                VISIBLE.put("ut.enable.directory.generate", true);
            }
        } else {
            // Non-internal IDEA shows 7 settings, or 8 when VersionUtil enables branch-depth
            // coverage.
            if (PluginInfoUtils.isIDEAVersion()) {
                VISIBLE.put("ut.generate.assert.throw", true);
                VISIBLE.put("ut.generate.verification", true);
                VISIBLE.put("ut.use.llm.enhance", true);
                VISIBLE.put("ut.use.rag", true);
                if (VersionUtil.enableUTBranchDepthCoverage()) {
                    VISIBLE.put("ut.enable.branch.depth.coverage", true);
                }
                VISIBLE.put("ut.check.test.framework", true);
                VISIBLE.put("ut.enable.directory.generate", true);
            }
        }
        return VISIBLE;
    }

    public static HashMap<String, String> getDefaultSettingValue() {
        HashMap<String, String> defaultValues = new HashMap<>();
        // Values are strings. Directory generation defaults to "enabled" only when VersionUtil
        // allows it, and otherwise the key is absent.
        if (VersionUtil.isEnableDirectoryUTGenerate()) {
            defaultValues.put("ut.enable.directory.generate", "enabled");
        }
        return defaultValues;
    }
}
