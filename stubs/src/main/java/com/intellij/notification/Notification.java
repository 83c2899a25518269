// Stand-in for the IntelliJ Platform's com.intellij.notification.Notification: a message to the user with its buttons (logged, and handed to the host).
package com.intellij.notification;

import com.intellij.openapi.diagnostic.Logger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.intellij.openapi.project.Project;

/** A notification; notify logs it, keeps it in the list of those shown and hands it to the host. */
public class Notification {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("notifications");
    private static final List<Notification> SHOWN = new CopyOnWriteArrayList<>();

    private final String groupId;
    private String title;
    private final String content;
    private final NotificationType type;
    /** The notification whose button an action is run from, in the action's data context. */
    public static final com.intellij.openapi.actionSystem.DataKey<Notification> KEY =
        com.intellij.openapi.actionSystem.DataKey.create("Notification");
    private static volatile java.util.function.Consumer<Notification> host = notification -> { };
    private final List<com.intellij.openapi.actionSystem.AnAction> actions = new CopyOnWriteArrayList<>();
    private volatile boolean expired;

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public Notification addAction(com.intellij.openapi.actionSystem.AnAction action) {
        actions.add(action);
        return this;
    }

    /** Its buttons. */
    public List<com.intellij.openapi.actionSystem.AnAction> getActions() {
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
        host.accept(this);
    }

    /** Where each notification shown goes (the host prints it). */
    public static void setHost(java.util.function.Consumer<Notification> shown) {
        host = shown;
    }

    /** The notifications shown so far. */
    public static List<Notification> getShown() {
        return SHOWN;
    }
}
