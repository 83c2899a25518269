/*
 * Resolves localized strings from the CommonBundle resource bundle through one shared instance,
 * and returns null for unknown keys instead of failing.
 */
package com.huawei.codeelf.common;

import com.intellij.AbstractBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * 文件CommonBundle公共资源国际化工具类
 */
public final class CommonBundle extends AbstractBundle {
    /** 国际化属性文件路径前缀 */
    public static final String PATH_TO_BUNDLE = "CommonBundle";

    /** 私有变量国际化实例 */
    private static final AbstractBundle OUR_INSTANCE = new CommonBundle();

    /**
     * 国际化构造函数
     */
    protected CommonBundle() {
        super(PATH_TO_BUNDLE);
    }

    /**
     * 国际化配置中获取对应字符串
     * @param key 国际化code
     * @param params 国际化参数
     * @return 国际化字符串，key不存在时返回null
     */
    public static String message(@NotNull @PropertyKey(resourceBundle = PATH_TO_BUNDLE) String key, @NotNull Object... params) {
        // containsKey is checked first, so a missing key gives null rather than a placeholder;
        // params fill the message's placeholders.
        return OUR_INSTANCE.containsKey(key) ? OUR_INSTANCE.getMessage(key, params) : null;
    }
}
