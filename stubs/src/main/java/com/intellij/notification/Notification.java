// Stand-in for the IntelliJ Platform's com.intellij.notification.Notification: a message to the user (logged here).
package com.intellij.notification;

import com.intellij.openapi.diagnostic.Logger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.intellij.openapi.project.Project;

/** A notification; notify logs it and keeps it in the list the host can show. */
public class Notification {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("notifications");
    private static final List<Notification> SHOWN = new CopyOnWriteArrayList<>();

    private final String groupId;
    private String title;
    private final String content;
    private final NotificationType type;
    private final List<NotificationAction> actions = new CopyOnWriteArrayList<>();
    private final List<com.intellij.openapi.actionSystem.AnAction> otherActions = new CopyOnWriteArrayList<>();
    private volatile boolean expired;

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public Notification addAction(NotificationAction action) {
        actions.add(action);
        return this;
    }

    public Notification addAction(com.intellij.openapi.actionSystem.AnAction action) {
        if (action instanceof NotificationAction) {
            actions.add((NotificationAction) action);
        } else {
            otherActions.add(action);
        }
        return this;
    }

    public List<NotificationAction> getActions() {
        return actions;
    }

    public Notification setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public NotificationType getType() {
        return type;
    }

    public boolean isExpired() {
        return expired;
    }

    public void expire() {
        expired = true;
    }

    public void notify(Project project) {
        SHOWN.add(this);
        LOG.info("[" + type + "] " + groupId + ": " + title + (content == null || content.isEmpty() ? "" : " - " + content));
    }

    /** The notifications shown so far. */
    public static List<Notification> getShown() {
        return SHOWN;
    }
}
