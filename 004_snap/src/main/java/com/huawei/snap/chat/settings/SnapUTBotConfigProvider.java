/*
 * Registers the unit test settings page with the UT bot settings. It is offered only when
 * UTConfigUtil reports a UT configuration, and each call builds a new UTConfigurable.
 */
package com.huawei.snap.chat.settings;

import com.huawei.codeelf.common.util.UTConfigUtil;
import com.huawei.snap.chat.settings.configurable.UTConfigurable;
import com.huawei.utcore.common.ui.setting.UTBotConfigProvider;
import com.intellij.openapi.options.Configurable;

/**
 * The snap unit test bot config provider.
 */
public class SnapUTBotConfigProvider extends UTBotConfigProvider {
    public boolean canCreateConfigurable() {
        return UTConfigUtil.hasUTConfig();
    }

    public Configurable createConfigurable() {
        return new UTConfigurable();
    }
}
