/*
 * Notification button that runs the callback handed in at construction and then expires the
 * notification, so the button is gone after one click.
 */
package com.huawei.toolkit.action;

import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HcsCancelLoginAction extends MyNotificationAction {
    private Runnable runnable;

    public HcsCancelLoginAction(@Nullable String text, Runnable runnable) {
        super(text);
        this.runnable = runnable;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
        // Runs before expiry; if the callback throws, expire is never reached and the notification
        // stays open.
        runnable.run();
        notification.expire();
    }
}
