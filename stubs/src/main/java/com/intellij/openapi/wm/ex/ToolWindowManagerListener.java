// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ex.ToolWindowManagerListener: told when tool windows change.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.util.messages.Topic;

public interface ToolWindowManagerListener {
    Topic<ToolWindowManagerListener> TOPIC = new Topic<>("tool window events", ToolWindowManagerListener.class);

    default void stateChanged(ToolWindowManager toolWindowManager) {
    }
}
