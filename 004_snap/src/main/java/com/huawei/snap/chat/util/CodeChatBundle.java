package com.huawei.snap.chat.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 对话功能配置项 (messages/CodeChatBundle.properties)
 */
public final class CodeChatBundle {
    private static final String BUNDLE = "messages.CodeChatBundle";

    private CodeChatBundle() {
    }

    /**
     * 读取配置项
     *
     * @param key key
     * @return value, null when the key is absent
     */
    public static String get(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE, java.util.Locale.ROOT, CodeChatBundle.class.getClassLoader())
                .getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
