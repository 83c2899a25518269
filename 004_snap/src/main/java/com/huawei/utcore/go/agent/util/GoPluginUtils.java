package com.huawei.utcore.go.agent.util;

import com.huawei.codeelf.common.util.CommonUtil;

/**
 * Plug-in checks of the Go unit-test path.
 */
public final class GoPluginUtils {
    private GoPluginUtils() {
    }

    /**
     * True when the plug-in with this id is installed and not disabled.
     */
    public static boolean isPluginInstalledAndEnabled(String pluginId) {
        return CommonUtil.hasEnablePlugin(pluginId);
    }
}
