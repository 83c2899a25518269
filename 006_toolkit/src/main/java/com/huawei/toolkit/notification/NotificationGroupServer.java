/*
 * Resolves notification groups by id for NotificationGroups.
 */
package com.huawei.toolkit.notification;

import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;

/**
 * 通知组：优先使用已注册的组，否则按给定显示方式创建
 */
public class NotificationGroupServer {
    /**
     * 获取或创建通知组
     *
     * @param key 通知组id
     * @param type 显示方式
     * @return NotificationGroup
     */
    public static NotificationGroup createGroup(String key, NotificationDisplayType type) {
        NotificationGroup group = NotificationGroupManager.getInstance().getNotificationGroup(key);
        // Prefers a group already registered with the IDE under this id; only when none is
        // registered does it build one with the given display type.
        return group != null ? group : new NotificationGroup(key, type);
    }
}
