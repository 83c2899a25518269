// Stand-in for the IntelliJ Platform's com.intellij.ide.AppLifecycleListener: told when the application starts or closes.
package com.intellij.ide;

import java.util.List;

public interface AppLifecycleListener {
    com.intellij.util.messages.Topic<AppLifecycleListener> TOPIC =
        new com.intellij.util.messages.Topic<>("Application lifecycle notifications", AppLifecycleListener.class);

    default void appFrameCreated(List<String> commandLineArgs) {
    }

    default void appClosing() {
    }
}
