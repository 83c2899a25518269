package com.huawei.codeelf.common.i18n;

import com.huawei.codeelf.common.util.I18nUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * 插件界面文字国际化工具类，语言跟随插件语言设置（I18nUtil.getLocaleLanguage）
 */
public final class I18nBundle {
    /** 国际化属性文件路径 */
    public static final String PATH_TO_BUNDLE = "messages.I18nBundle";

    private I18nBundle() {
    }

    /**
     * 国际化配置中获取对应字符串
     *
     * @param key 国际化code
     * @param params 国际化参数
     * @return 国际化字符串，key不存在时返回 "!key!"
     */
    public static String message(@NotNull @PropertyKey(resourceBundle = PATH_TO_BUNDLE) String key,
            @NotNull Object... params) {
        return BundleMessages.message(PATH_TO_BUNDLE, key, params);
    }

    /**
     * Shared lookup of the plug-in's own message bundles.
     */
    static final class BundleMessages {
        private static final ResourceBundle.Control NO_FALLBACK =
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

        private BundleMessages() {
        }

        static String message(String bundleName, String key, Object... params) {
            Locale locale = I18nUtil.LOCALE_LANG_ZH.equals(I18nUtil.getLocaleLanguage())
                    ? Locale.SIMPLIFIED_CHINESE : Locale.ROOT;
            // the candidates of a locale end in the root bundle, so a missing Chinese file falls back to it
            ResourceBundle bundle =
                    ResourceBundle.getBundle(bundleName, locale, I18nBundle.class.getClassLoader(), NO_FALLBACK);
            if (!bundle.containsKey(key)) {
                return "!" + key + "!";
            }
            String pattern = bundle.getString(key);
            return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
        }
    }
}
