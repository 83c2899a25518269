/*
 * Holds the plug-in's own language choice in a static field and returns the active language code.
 * When no choice is set, it falls back to the IDE locale from DynamicBundle.
 */
package com.huawei.toolkit.service;

import com.intellij.DynamicBundle;

import java.util.Locale;

/**
 * 插件核心语言：由插件设置（ToolkitService.setLocalCoreLanguage），未设置时沿用 IDE 语言
 */
public class PanguI18nService {
    /**
     * Volatile, so a locale set on one thread is seen by readers on other threads.
     */
    private static volatile Locale localCoreLanguage;

    public static void setLocalCoreLanguage(Locale locale) {
        localCoreLanguage = locale;
    }

    /**
     * 语言代码，如 zh、en
     *
     * @return String
     */
    public static String getLocaleLanguage() {
        Locale locale = localCoreLanguage != null ? localCoreLanguage : DynamicBundle.getLocale();
        return locale == null ? null : locale.getLanguage();
    }
}
