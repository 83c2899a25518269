/*
 * Holds the plug-in settings the engine reads as static state shared by all callers: a Properties
 * object behind an atomic reference, and an integration environment string.
 */
package com.huawei.utcore.common.utils;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 单元测试生成引擎 (utcore) 看到的插件环境: 插件的配置和发布类型, 由插件启动时设置
 */
public final class PluginInfoUtils {
    private static final AtomicReference<Properties> PLUGIN_PROPERTIES = new AtomicReference<>(new Properties());

    private static volatile String integrationEnv = "";

    private PluginInfoUtils() {
    }

    /**
     * Returns the reference itself, so a caller can replace the whole Properties object in one
     * atomic set.
     */
    public static AtomicReference<Properties> getPLUGIN_PROPERTIES() {
        return PLUGIN_PROPERTIES;
    }

    public static String getIntegrationEnv() {
        return integrationEnv;
    }

    public static void setIntegrationEnv(String integrationEnv) {
        // Null is stored as "", so getIntegrationEnv never returns null.
        PluginInfoUtils.integrationEnv = integrationEnv == null ? "" : integrationEnv;
    }
}
