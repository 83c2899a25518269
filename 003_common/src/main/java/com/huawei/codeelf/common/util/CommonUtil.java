/*
 * Answers questions about the plugin's environment: which IDE product is running, judged by its
 * build product code, and whether given plugins are loaded and enabled. The language-specific
 * checks all pass fixed plugin ids to hasEnablePlugin. The remaining helpers format the version
 * string and an extension label.
 */
package com.huawei.codeelf.common.util;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationInfo;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用方法工具类
 */
public class CommonUtil {
    /**
     * 是否在IDEA环境中
     *
     * @return Boolean
     */
    public static boolean isInIntellij() {
        // Reads the product code from the running application's build on every call, with no
        // caching; either of the two codes counts as a match here.
        String product = ApplicationInfo.getInstance().getBuild().getProductCode();
        return "IU".equals(product) || "IC".equals(product);
    }

    /**
     * 是否在pycharm环境中
     *
     * @return Boolean
     */
    public static boolean isInPyCharm() {
        String product = ApplicationInfo.getInstance().getBuild().getProductCode();
        return "PY".equals(product) || "PC".equals(product);
    }

    /**
     * 是否在clion环境中
     *
     * @return Boolean
     */
    public static boolean isInClion() {
        String product = ApplicationInfo.getInstance().getBuild().getProductCode();
        return "CL".equals(product);
    }

    /**
     * 是否在goland环境中
     *
     * @return Boolean
     */
    public static boolean isInGoLand() {
        String product = ApplicationInfo.getInstance().getBuild().getProductCode();
        return "GO".equals(product);
    }

    /**
     * 当前idea中java插件是否已启用
     *
     * @return 是否已启用
     */
    public static boolean hasEnableJavaPlugin() {
        return hasEnablePlugin("com.intellij.java");
    }

    /**
     * 当前idea中vue插件是否已启用
     *
     * @return 是否已启用
     */
    public static boolean hasEnableVuePlugin() {
        // Both ids must be enabled, while the Python check below accepts either one of its two
        // ids.
        return hasEnablePlugin("JavaScript")
                && hasEnablePlugin("org.jetbrains.plugins.vue");
    }

    /**
     * 当前是否启用Python插件
     *
     * @return true:已启用，false:未启用
     */
    public static boolean hasEnablePythonPlugin() {
        return hasEnablePlugin("PythonCore")
                || hasEnablePlugin("Pythonid");
    }

    /**
     * 当前是否启用C/C++插件
     *
     * @return true:已启用，false:未启用
     */
    public static boolean hasEnableCppPlugin() {
        return hasEnablePlugin("com.intellij.cidr.lang");
    }

    /**
     * 当前是否启用ohos插件
     *
     * @return true:已启用，false:未启用
     */
    public static boolean hasOhosPlugin() {
        return hasEnablePlugin("com.huawei.ohos");
    }

    /**
     * 当前是否启用Go插件
     *
     * @return true:已启用，false:未启用
     */
    public static boolean hasEnableGoPlugin() {
        return hasEnablePlugin("org.jetbrains.plugins.go");
    }

    /**
     * 当前idea中的某个插件是否已启用
     *
     * @param pluginId 插件id
     * @return 是否已启用
     */
    public static boolean hasEnablePlugin(String pluginId) {
        // Compares ids exactly and looks only among loaded plugins. A plugin that is not loaded
        // gives false; a loaded one returns its isEnabled flag.
        final Optional<? extends IdeaPluginDescriptor> pluginOptional = PluginManagerCore.getLoadedPlugins()
                .stream()
                .filter(plugin -> plugin.getPluginId().getIdString().equals(pluginId))
                .findFirst();
        if (!pluginOptional.isPresent()) {
            return false;
        }
        return pluginOptional.get().isEnabled();
    }

    /**
     * 获取插件版本号JetBrains_${version}
     *
     * @return 插件版本号
     */
    public static String getPluginVersion() {
        // Puts a fixed label and an underscore in front of the version from PluginInfoUtils. For
        // example, version 1.2.3 gives that prefix followed by 1.2.3.
        return "JetBrains_" + PluginInfoUtils.getPluginVersion();
    }

    /**
     * 获取扩展字段5，为空时默认为代码补全
     *
     * @param extensionId 扩展id
     * @return 扩展字段值
     */
    public static String getExtended5(String extensionId) {
        // Null, empty and whitespace-only ids all fall back to the fixed code-completion label.
        // Any other id is returned unchanged and is not trimmed.
        if (StringUtils.isBlank(extensionId)) {
            return "代码补全";
        }
        return extensionId;
    }
}
