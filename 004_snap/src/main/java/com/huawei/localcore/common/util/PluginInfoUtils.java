/*
 * Keeps two static volatile plugin-environment values for the local engine, read through getters
 * and replaced through setters.
 */
package com.huawei.localcore.common.util;

/**
 * 本地上下文引擎 (local core) 看到的插件环境: 发布类型和是否支持 ArkTS, 由插件启动时设置
 */
public final class PluginInfoUtils {
    private static volatile String integrationEnv = "";

    private static volatile boolean supportArkTs = false;

    private PluginInfoUtils() {
    }

    public static String getIntegrationEnv() {
        return integrationEnv;
    }

    public static void setIntegrationEnv(String integrationEnv) {
        // Null is stored as an empty string, so getIntegrationEnv never returns null.
        PluginInfoUtils.integrationEnv = integrationEnv == null ? "" : integrationEnv;
    }

    public static boolean isSupportArkTs() {
        return supportArkTs;
    }

    public static void setSupportArkTs(boolean supportArkTs) {
        PluginInfoUtils.supportArkTs = supportArkTs;
    }
}
