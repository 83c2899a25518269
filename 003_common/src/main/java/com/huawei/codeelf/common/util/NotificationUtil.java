package com.huawei.codeelf.common.util;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;

import java.util.List;

/**
 * 通知工具类，显示各类通知（info、warn、error等）。
 */
public final class NotificationUtil {
    /**
     * These IDs must match notification groups registered for the plugin; info, warn and error use
     * this group.
     */
    private static final String BALLOON_ID = "com.huawei.codebot.python.codeelf";

    /**
     * Used for notifications that stay on screen; the code sets no display type, so that behaviour
     * comes from how this group is registered.
     */
    private static final String STICKY_BALLOON_ID = "com.huawei.codebot.codeelf";

    private NotificationUtil() {
    }

    /**
     * 显示消息通知
     * @param project 显示项目
     * @param title 标题
     * @param content 消息内容
     * @param action 消息通知
     * @return Notification
     */
    public static Notification info(Project project, String title, String content, NotificationAction action) {
        return showNotification(project, title, content, action, NotificationType.INFORMATION, BALLOON_ID);
    }

    /**
     * 显示消息通知
     * @param project 显示项目
     * @param title 标题
     * @param content 消息内容
     * @param actionList 消息通知列表
     */
    public static void infos(Project project, String title, String content, List<NotificationAction> actionList) {
        // Uses the sticky group, unlike info(), so these stay on screen.
        showNotificationList(project, title, content, actionList, NotificationType.INFORMATION);
    }

    /**
     * 显示警告消息通知
     * @param project 显示项目
     * @param title 标题
     * @param content 消息内容
     * @param action 消息通知
     * @return Notification
     */
    public static Notification warn(Project project, String title, String content, NotificationAction action) {
        return showNotification(project, title, content, action, NotificationType.WARNING, BALLOON_ID);
    }

    /**
     * 显示不消失的警告通知
     * @param project 显示项目
     * @param title 标题
     * @param content 消息内容
     * @param actionList 消息通知列表
     * @return Notification
     */
    public static Notification warnNotHide(Project project, String title, String content,
                                            NotificationAction... actionList) {
        Notification notification = NotificationGroupManager.getInstance()
                .getNotificationGroup(STICKY_BALLOON_ID).createNotification(title, content,
                        NotificationType.WARNING);
        for (NotificationAction action : actionList) {
            if (action != null) {
                notification.addAction(action);
            }
        }
        notification.notify(project);
        return notification;
    }

    /**
     * 显示通知列表
     * @param project 显示项目
     * @param title 标题
     * @param content 消息内容
     * @param actionList 消息通知列表
     * @param type 通知类型
     */
    public static void showNotificationList(Project project, String title, String content, List<NotificationAction> actionList
            , NotificationType type) {
        Notification notification = NotificationGroupManager.getInstance()
                .getNotificationGroup(STICKY_BALLOON_ID).createNotification(title, content,
                        type);
        for (NotificationAction action : actionList) {
            if (action != null) {
                notification.addAction(action);
            }
        }
        notification.notify(project);
    }

    private static Notification showNotification(Project project, String title, String content,
                                                 NotificationAction action, NotificationType type, String id) {
        Notification notification = NotificationGroupManager.getInstance()
                .getNotificationGroup(id).createNotification(title, content,
                        type);
        // A null action gives a notification with no button.
        if (action != null) {
            notification.addAction(action);
        }
        notification.notify(project);
        return notification;
    }

    /**
     * 显示错误消息通知
     * @param project 显示项目
     * @param title 标题
     * @param content 消息内容
     * @param action 消息通知
     * @return Notification
     */
    public static Notification error(Project project, String title, String content, NotificationAction action) {
        return showNotification(project, title, content, action, NotificationType.ERROR, BALLOON_ID);
    }

    /**
     * 展示代码生成警告通知
     * @param project 显示项目
     * @param content 消息内容
     * @return Notification
     */
    public static Notification warnWithCodeGeneration(Project project, String content) {
        // No action button; the title comes from the i18n bundle.
        return warn(project, I18nBundle.message("code.generation.notification.title"), content, null);
    }

}
