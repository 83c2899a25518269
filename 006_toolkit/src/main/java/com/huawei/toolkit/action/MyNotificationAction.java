/*
 * Abstract base for notification buttons that forwards fixed or supplier-computed text to
 * NotificationAction; subclasses supply actionPerformed, which receives the notification so they
 * can expire it.
 */
package com.huawei.toolkit.action;

import com.intellij.notification.NotificationAction;
import com.intellij.openapi.util.NlsContexts;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MyNotificationAction extends NotificationAction {
    public MyNotificationAction(@Nullable @NlsContexts.NotificationContent String text) {
        super(text);
    }

    public MyNotificationAction(@NotNull Supplier<@NlsContexts.NotificationContent String> dynamicText) {
        super(dynamicText);
    }
}
