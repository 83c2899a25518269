/*
 * Holds one Locale chosen at class load: CHINA when PanguI18nService reports the language code
 * "zh", US for any other value.
 */
package com.huawei.toolkit.service;

import java.util.Locale;

/**
 * I18n service
 *
 */
public class I18nService {
    private static final String LANG_ZH = "zh";

    /**
     * 单例对象
     */
    private static final I18nService INSTANCE = new I18nService();

    private Locale locale;

    private I18nService() {
        locale =
                LANG_ZH.equals(PanguI18nService.getLocaleLanguage()) ? Locale.CHINA : Locale.US;
    }

    /**
     * 获取实例
     */
    public static I18nService getInstance() {
        return INSTANCE;
    }

    /**
     * 获取 locale
     */
    public Locale getLocale() {
        return locale;
    }
}
