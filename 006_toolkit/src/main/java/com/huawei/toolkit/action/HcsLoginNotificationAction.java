/*
 * Notification button that starts a login through one of two services, picked by a flag fixed at
 * construction, and then expires the notification so the prompt cannot be reused.
 */
package com.huawei.toolkit.action;

import com.huawei.toolkit.service.HcsService;
import com.huawei.toolkit.service.HcsThirdService;
import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HcsLoginNotificationAction extends MyNotificationAction {
    /**
     * True sends the click to HcsThirdService, false to HcsService.
     */
    private boolean isThird = false;

    public HcsLoginNotificationAction(@Nullable String text, boolean isThird) {
        super(text);
        this.isThird = isThird;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
        //通知中执行登录
        if (isThird) {
            HcsThirdService.getInstance().login();
        } else {
            HcsService.getInstance().login();
        }
        notification.expire();
    }
}
