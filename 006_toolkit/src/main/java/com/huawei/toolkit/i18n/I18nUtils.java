/*
 * Looks up localized UI text in the plugin bundle for the locale chosen by I18nService.
 */
package com.huawei.toolkit.i18n;

import com.huawei.toolkit.service.I18nService;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 国际化文字：messages/ToolkitBundle 中按工具平台语言取值
 */
public class I18nUtils {
    private static final String BUNDLE_NAME = "messages.ToolkitBundle";

    /**
     * 取国际化文字；缺少的键原样返回
     *
     * @param key 键
     * @return String
     */
    public static String getInternationalMsg(String key) {
        try {
            // Uses the plugin's own class loader so the bundle is found inside the plugin jar; the
            // bundle is looked up again on every call.
            return ResourceBundle.getBundle(BUNDLE_NAME, I18nService.getInstance().getLocale(),
                I18nUtils.class.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            // A missing bundle or a missing key both land here, so the key itself is shown instead
            // of failing.
            return key;
        }
    }
}
