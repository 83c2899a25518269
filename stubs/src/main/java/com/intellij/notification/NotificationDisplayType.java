// Stand-in for the IntelliJ Platform's com.intellij.notification.NotificationDisplayType: how a notification group shows its notifications.
package com.intellij.notification;

public enum NotificationDisplayType { NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW }
