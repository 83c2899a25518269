/*
 * Holds the two shared notification groups, a normal balloon and a sticky balloon, as static
 * constants.
 */
package com.huawei.toolkit.notification;

import com.huawei.toolkit.constants.CommonConstants;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工具平台的通知组：普通气泡与常驻气泡
 */
public class NotificationGroups {
    private static final Logger log = LoggerFactory.getLogger(NotificationGroups.class);

    public static final NotificationGroup NOTIFICATION_GROUP = NotificationGroupServer.createGroup(
        CommonConstants.TOOLKIT_PLATFORM_NAME, NotificationDisplayType.BALLOON);

    /**
     * Gets a separate id, the platform name plus " Sticky", because a group's display type is
     * fixed per id.
     */
    public static final NotificationGroup STICKY_NOTIFICATION_GROUP = NotificationGroupServer.createGroup(
        CommonConstants.TOOLKIT_PLATFORM_NAME + " Sticky", NotificationDisplayType.STICKY_BALLOON);

    /**
     * 启动时创建通知组，使之出现在 IDE 通知设置中
     */
    public static void init() {
        // Logging the fields forces this class to initialize, which creates both groups at startup
        // instead of at the first notification.
        log.info("Notification groups ready: {}, {}", NOTIFICATION_GROUP, STICKY_NOTIFICATION_GROUP);
    }
}
