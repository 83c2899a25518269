/*
 * Keeps the local engine's language in one static volatile field, which is English until set.
 */
package com.huawei.localcore.common.util;

import java.util.Locale;

/**
 * 本地上下文引擎 (local core) 的界面语言, 跟随插件的语言设置
 */
public final class I18nUtil {
    private static volatile Locale localCoreLanguage = Locale.ENGLISH;

    private I18nUtil() {
    }

    public static Locale getLocalCoreLanguage() {
        return localCoreLanguage;
    }

    public static void setLocalCoreLanguage(Locale locale) {
        // A null locale resets the language to English, so the getter never returns null.
        localCoreLanguage = locale == null ? Locale.ENGLISH : locale;
    }
}
