// Stand-in for the IntelliJ Platform's com.intellij.notification.NotificationGroup: a group of notifications declared in plugin.xml.
package com.intellij.notification;

public class NotificationGroup {
    private final String id;
    private final NotificationDisplayType displayType;

    public NotificationGroup(String id, NotificationDisplayType displayType) {
        this.id = id;
        this.displayType = displayType;
    }

    public String getDisplayId() {
        return id;
    }

    public NotificationDisplayType getDisplayType() {
        return displayType;
    }

    public Notification createNotification(String content, NotificationType type) {
        return new Notification(id, "", content, type);
    }

    public Notification createNotification(String title, String content, NotificationType type) {
        return new Notification(id, title, content, type);
    }
}
