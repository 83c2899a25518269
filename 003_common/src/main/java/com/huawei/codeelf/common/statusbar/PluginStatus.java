package com.huawei.codeelf.common.statusbar;

/**
 * Login state of the plug-in as the status bar shows it.
 */
public enum PluginStatus {
    LOGIN,
    LOGOUT,
    IN_LOGIN_PROGRESS,
    DISABLE
}
