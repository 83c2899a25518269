/*
 * Builds login-related notifications: a plain error asking to reset the AK/SK, and a sticky
 * warning carrying an action that leads to authorization.
 */
package com.huawei.toolkit.notification;

import com.huawei.toolkit.action.LoginUnauthorizedAction;
import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.constants.SwingText;
import com.huawei.toolkit.helper.ProjectStructureHelper;
import com.intellij.notification.NotificationType;

/**
 * 登录相关通知
 */
public class LoginNotification {
    /**
     * AK/SK 无效或为空，提示重新设置
     *
     * @param message 原因
     */
    public static void showResetAkSkMessage(String message) {
        // The caller's reason comes first and fixed advice follows, for example "AK/SK is empty.
        // Please reset the AK/SK and log in again."
        CommonNotification.show(message + " Please reset the AK/SK and log in again.", NotificationType.ERROR);
    }

    /**
     * 已登录但未授权：提示并提供前往授权页面的操作
     *
     * @param message 欢迎语
     */
    public static void showUnauthorizedWarningMessage(String message) {
        // Uses the sticky group so the warning stays until the user acts or dismisses it, and
        // attaches a LoginUnauthorizedAction labelled "Authorize".
        NotificationGroups.STICKY_NOTIFICATION_GROUP.createNotification(message + " "
                + CommonConstants.LOGIN_UNAUTHORIZED_CONTENT, NotificationType.WARNING)
            .setTitle(SwingText.PANGU_DOER_TITLE)
            .addAction(new LoginUnauthorizedAction("Authorize"))
            .notify(ProjectStructureHelper.getLastFocusProject());
    }
}
