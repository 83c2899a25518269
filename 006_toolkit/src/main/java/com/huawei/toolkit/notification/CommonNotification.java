/*
 * Shows balloon notifications with the platform title, through the shared notification group.
 */
package com.huawei.toolkit.notification;

import com.huawei.toolkit.constants.SwingText;
import com.huawei.toolkit.helper.ProjectStructureHelper;
import com.intellij.notification.NotificationType;

/**
 * 普通通知
 */
public class CommonNotification {
    public static void showInformationMessage(String content) {
        show(content, NotificationType.INFORMATION);
    }

    public static void showErrorMessage(String content) {
        show(content, NotificationType.ERROR);
    }

    static void show(String content, NotificationType type) {
        // Targets the last open project from ProjectStructureHelper, which is null when no project
        // is open.
        NotificationGroups.NOTIFICATION_GROUP.createNotification(content, type).setTitle(SwingText.PANGU_DOER_TITLE)
            .notify(ProjectStructureHelper.getLastFocusProject());
    }
}
