// Stand-in for the IntelliJ Platform's com.intellij.util.messages.MessageBus: the message bus of the application or a project.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBus {
    MessageBusConnection connect();

    MessageBusConnection connect(com.intellij.openapi.Disposable parentDisposable);

    <L> L syncPublisher(Topic<L> topic);
}
