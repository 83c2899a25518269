/*
 * Reads chat prompt texts from a separate properties bundle, using the lookup shared with
 * I18nBundle, so the locale choice and the missing-key marker match the interface texts.
 */
package com.huawei.codeelf.common.i18n;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * 对话请求提示文字国际化工具类，语言跟随插件语言设置
 */
public final class ChatI18nBundle {
    /** 国际化属性文件路径 */
    public static final String PATH_TO_BUNDLE = "messages.ChatI18nBundle";

    private ChatI18nBundle() {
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
        // With no params the raw pattern comes back unformatted, so quotes and braces in it stay
        // as written.
        return I18nBundle.BundleMessages.message(PATH_TO_BUNDLE, key, params);
    }
}
