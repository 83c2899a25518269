/*
 * Holds three process-wide size limits as static volatile fields, so a value written on one thread
 * is seen by readers on other threads. Each limit has a plain getter, and a setter that stores the
 * value as given.
 */
package com.huawei.localcore.common.util;

/**
 * 本地上下文引擎 (local core) 的全局长度限制, 服务端下发的插件配置 (agent "LocalCore") 会改写它们
 */
public final class GlobalConstants {
    /**
     * 本地上下文的最大字符数
     */
    private static volatile int maxLength = 16000;

    /**
     * 光标上下文 (上文+下文) 的最大 token 数
     */
    private static volatile int maxAboveBelowTokenNum = 2048;

    /**
     * 跨文件 (xl) 上下文的最大 token 数
     */
    private static volatile int maxXlContextTokenNum = 1024;

    /**
     * Private, so the class is used only through its static methods.
     */
    private GlobalConstants() {
    }

    public static int getMaxLength() {
        return maxLength;
    }

    public static void setMaxLength(int maxLength) {
        GlobalConstants.maxLength = maxLength;
    }

    public static int getMaxAboveBelowTokenNum() {
        return maxAboveBelowTokenNum;
    }

    public static void setMaxAboveBelowTokenNum(int maxAboveBelowTokenNum) {
        GlobalConstants.maxAboveBelowTokenNum = maxAboveBelowTokenNum;
    }

    public static int getMaxXlContextTokenNum() {
        return maxXlContextTokenNum;
    }

    public static void setMaxXlContextTokenNum(int maxXlContextTokenNum) {
        GlobalConstants.maxXlContextTokenNum = maxXlContextTokenNum;
    }
}
