package com.huawei.codeelf.common.settings;

import com.huawei.codeelf.common.CommonBundle;

/**
 * PropertiesComponent keys of the settings shared by the plug-in parts. The code-completion keys
 * come from CommonBundle, the same entries the settings panel stores under.
 */
public final class SettingsKey {
    /** Auto new-line completion switch. */
    public static final String NEWLINE = CommonBundle.message("settings.newline.key");

    /** Model level "auto" switch. */
    public static final String MODELLEVELATUO = CommonBundle.message("settings.modellevel.key");

    /** Unit-test generation static-analysis enhancement, stored as "enabled" or "disabled". */
    public static final String UT_SA_ENHANCE = "com.huawei.codeelf.common.settings.utSaEnhance";

    private SettingsKey() {
    }
}
