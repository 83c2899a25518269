/*
 * Reports the running operating system from the IDE's SystemInfo flags, either as a Windows check
 * or as a lower-case name.
 */
package com.huawei.snap.chat.util;

import com.intellij.openapi.util.SystemInfo;

/**
 * 操作系统信息
 */
public final class PlatformUtils {
    private PlatformUtils() {
    }

    public static boolean isWindows() {
        return SystemInfo.isWindows;
    }

    /**
     * 操作系统名称: "windows", "mac" or "linux"
     *
     * @return platform name
     */
    public static String getPlatform() {
        if (SystemInfo.isWindows) {
            return "windows";
        }
        if (SystemInfo.isMac) {
            return "mac";
        }
        // Any system that is neither Windows nor macOS is reported as linux.
        return "linux";
    }
}
