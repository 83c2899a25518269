package com.huawei.toolkit.api;

import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;

import java.util.Locale;

/**
 * IDE 管理器：语言与通知组
 */
public interface ToolkitIdeManager {
    /**
     * IDE 语言
     *
     * @return Locale
     */
    Locale getIdeLocale();

    /**
     * 获取通知组
     *
     * @param key 通知组id
     * @param type 显示方式
     * @return NotificationGroup
     */
    NotificationGroup getGroup(String key, NotificationDisplayType type);
}
