package com.huawei.localcore.common.xl;

/**
 * 跨文件 (xl) 上下文缓存的开关: 设置页 "XlContextEnableSwitch" 为 "true" 时打开
 */
public final class XlCacheSwitch {
    private static volatile boolean serviceStatus = false;

    private XlCacheSwitch() {
    }

    public static boolean getServiceStatus() {
        return serviceStatus;
    }

    public static void setServiceStatus(boolean status) {
        serviceStatus = status;
    }
}
