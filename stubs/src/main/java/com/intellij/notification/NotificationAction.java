// Stand-in for the IntelliJ Platform's com.intellij.notification.NotificationAction: an action offered by a notification.
package com.intellij.notification;

import java.util.function.Supplier;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

public abstract class NotificationAction extends DumbAwareAction {
    protected NotificationAction(String text) {
        getTemplatePresentation().setText(text);
    }

    protected NotificationAction(Supplier<String> text) {
        // Reads the supplier once, unlike the platform, which keeps it for later text.
        this(text.get());
    }

    @Override
    public final void actionPerformed(AnActionEvent e) {
        actionPerformed(e, e.getData(Notification.KEY));
    }

    public abstract void actionPerformed(AnActionEvent e, Notification notification);
}
