// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.ComponentManager: what the application and a project share: services, message bus, extension area.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.extensions.ExtensionsArea;
import com.intellij.util.messages.MessageBus;

public interface ComponentManager extends Disposable {
    <T> T getService(Class<T> serviceClass);

    MessageBus getMessageBus();

    ExtensionsArea getExtensionArea();

    boolean isDisposed();
}
