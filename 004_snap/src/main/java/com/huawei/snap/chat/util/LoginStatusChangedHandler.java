/*
 * Spreads a plugin login status to every open project: it refreshes the project's status bar
 * widget and sends the chat front end a JSON message carrying the status. Logout, the re-login
 * notification action and the login tip all route through handleLoginStatusChanged or
 * LoginService, so the widget and the chat follow each change of login state.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.statusbar.PluginStatus;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.statusbar.StatusWidget;
import com.huawei.snap.chat.statusbar.StatusWidgetFactory;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.StatusBarWidgetFactory;
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager;

import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login Status Changed Handler
 */
public class LoginStatusChangedHandler {
    private static final Logger log = LoggerFactory.getLogger(LoginStatusChangedHandler.class);

    /**
     * handle Login Status Changed
     *
     * @param status status
     */
    public static void handleLoginStatusChanged(final PluginStatus status) {
        // Each open project gets the update. setStatus is called without the new status, and a
        // project with no widget still receives the chat message.
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        for (Project project : projects) {
            // 更新状态
            getWidget(project).ifPresent(StatusWidget::setStatus);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_LOGIN_STATUS.getType());
            // Lowercased with Locale.ROOT so the value does not depend on the default locale, e.g.
            // LOGOUT becomes logout.
            chatMessage.setValue(status.name().toLowerCase(Locale.ROOT));
            String loginMessage = JSON.toJSONString(chatMessage);
            // 返回状态给前端
            ChatMessageManager.getInstance(project).sendChatMessage(loginMessage, false, false);
        }
    }

    /**
     * logout with send message
     */
    public static void logoutWithSendMessage() {
        // 退出
        if (LoginService.getInstance().isLogin()) {
            // logout is called only when a session exists, but LOGOUT is broadcast either way, so
            // the widget and chat are reset even when the session was already gone.
            LoginService.getInstance().logout();
        }
        handleLoginStatusChanged(PluginStatus.LOGOUT);
    }

    /**
     * get widget
     *
     * @param project project
     * @return StatusWidget
     */
    public static Optional<StatusWidget> getWidget(Project project) {
        try {
            // The widget is found through its factory ID. An unknown ID, a factory of another
            // type, a null widget or any exception all give an empty Optional, so callers never
            // receive null.
            StatusBarWidgetFactory factory = project.getService(StatusBarWidgetsManager.class).findWidgetFactory(
                    "com.huawei.codebot.codeelf.widget");
            if (factory instanceof StatusWidgetFactory) {
                StatusWidgetFactory widgetFactory = (StatusWidgetFactory) factory;
                return Optional.ofNullable(widgetFactory.getWidget(project));
            }
            return Optional.empty();
        } catch (Exception e) {
            log.error("get widget failed: ", e);
            return Optional.empty();
        }
    }

    /**
     * re-login action
     *
     * @param project     plugin owning project
     * @param notifyTitle notify title
     * @return notification action
     */
    public static NotificationAction getNotificationAction(Project project, String notifyTitle) {
        return new NotificationAction(notifyTitle) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                // Order matters: log out and broadcast LOGOUT first, then expire the clicked
                // notification, then open the login dialog for the owning project.
                logoutWithSendMessage();
                notification.expire();
                LoginService.getInstance().showLoginDialog(project);
            }
        };
    }

    /**
     * show login tip
     *
     * @param project plugin owning project
     */
    public static void showLoginTip(Project project) {
        // The action title and the tip text both come from the i18n bundle, with the plugin name
        // filled into the tip; clicking the action runs the re-login sequence above.
        NotificationAction action =
                getNotificationAction(project, I18nBundle.message("login.quick.title"));
        LoginService.getInstance()
                .showLoginTip(project,
                        I18nBundle.message("login.chat.tip.info", PluginInfoUtils.getPluginName()), action);
    }
}
