// Stand-in for the IntelliJ Platform's com.intellij.ide.IdeEventQueue: the IDE's event queue.
package com.intellij.ide;

public class IdeEventQueue {
    private static final IdeEventQueue INSTANCE = new IdeEventQueue();

    private final IdePopupManager popupManager = new IdePopupManager();

    public static IdeEventQueue getInstance() {
        return INSTANCE;
    }

    public IdePopupManager getPopupManager() {
        return popupManager;
    }
}
