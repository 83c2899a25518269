// Stand-in for the IntelliJ Platform's com.intellij.util.messages.MessageBusConnection: a connection that subscribes handlers to topics.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBusConnection extends com.intellij.openapi.Disposable {
    <L> void subscribe(Topic<L> topic, L handler);

    void disconnect();
}
