package com.huawei.utcore.common.ui.setting;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.Configurable;

/**
 * A plug-in's provider of the unit-test settings page (extension point
 * com.huawei.utcore.utBotConfigProvider). The first provider that can create a page supplies it.
 */
public abstract class UTBotConfigProvider {
    public static final ExtensionPointName<UTBotConfigProvider> EP_NAME =
            ExtensionPointName.create("com.huawei.utcore.utBotConfigProvider");

    /**
     * Whether this provider offers a page in the current IDE.
     */
    public abstract boolean canCreateConfigurable();

    /**
     * A new settings page.
     */
    public abstract Configurable createConfigurable();
}
