// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.SystemInfo: facts about the operating system.
package com.intellij.openapi.util;

public final class SystemInfo {
    public static final String OS_NAME = System.getProperty("os.name");
    public static final boolean isWindows = OS_NAME.startsWith("Windows");
    public static final boolean isMac = OS_NAME.startsWith("Mac");
    public static final boolean isLinux = OS_NAME.startsWith("Linux");

    private SystemInfo() {
    }
}
