// Stand-in for the IntelliJ Platform's com.intellij.notification.NotificationType: the kind of a notification.
package com.intellij.notification;

public enum NotificationType { INFORMATION, WARNING, ERROR, IDE_UPDATE }
