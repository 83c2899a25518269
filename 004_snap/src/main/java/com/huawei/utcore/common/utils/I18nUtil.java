/*
 * Keeps the engine's language in a volatile static field that any thread can set and read, and
 * looks up the engine's texts for it. Only the language part of the locale matters: Chinese
 * selects the simplified Chinese bundle, and every other language selects the root bundle.
 */
package com.huawei.utcore.common.utils;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.text.MessageFormat;

/**
 * 单元测试生成引擎 (utcore) 的界面语言, 跟随插件的语言设置
 */
public final class I18nUtil {
    private static volatile Locale utLanguage = Locale.ENGLISH;

    private I18nUtil() {
    }

    public static Locale getUtLanguage() {
        return utLanguage;
    }

    public static void setUtLanguage(Locale locale) {
        // Null falls back to English, so the field is never null and message() can call
        // getLanguage on it without a check.
        utLanguage = locale == null ? Locale.ENGLISH : locale;
    }

    /**
     * A text of the engine's bundle (messages/UTBundle) in the current language; the key itself when
     * the bundle lacks it.
     */
    public static String message(String key, Object... params) {
        // Locale.TAIWAN also maps to SIMPLIFIED_CHINESE because only "zh" is compared, while
        // Locale.ENGLISH maps to ROOT.
        Locale locale = Locale.CHINESE.getLanguage().equals(utLanguage.getLanguage())
                ? Locale.SIMPLIFIED_CHINESE : Locale.ROOT;
        try {
            // The no-fallback control keeps the JVM default locale out of the lookup, so the
            // result depends only on utLanguage.
            ResourceBundle bundle = ResourceBundle.getBundle("messages.UTBundle", locale, I18nUtil.class.getClassLoader(),
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
            if (!bundle.containsKey(key)) {
                return key;
            }
            String pattern = bundle.getString(key);
            // With no params the raw pattern is returned, so its quotes and braces are left as
            // written and not parsed by MessageFormat.
            return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
