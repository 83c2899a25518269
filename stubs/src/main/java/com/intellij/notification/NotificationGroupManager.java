// Stand-in for the IntelliJ Platform's com.intellij.notification.NotificationGroupManager: the notification groups declared in plugin.xml.
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Groups by id; the host registers plugin.xml's notificationGroup entries. */
public class NotificationGroupManager {
    private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();

    private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();

    public static NotificationGroupManager getInstance() {
        return INSTANCE;
    }

    public void registerNotificationGroup(NotificationGroup group) {
        groups.put(group.getDisplayId(), group);
    }

    public NotificationGroup getNotificationGroup(String groupId) {
        return groups.get(groupId);
    }
}
