// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.actionSystem.EditorActionManager: the handlers of the IDE's editor actions.
package com.intellij.openapi.editor.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Handlers of editor actions by id (EditorTab, EditorEscape, ...): a plug-in may wrap one. */
public class EditorActionManager {
    private static final EditorActionManager INSTANCE = new EditorActionManager();

    private final Map<String, EditorActionHandler> handlers = new ConcurrentHashMap<>();

    public static EditorActionManager getInstance() {
        return INSTANCE;
    }

    public EditorActionHandler getActionHandler(String actionId) {
        return handlers.computeIfAbsent(actionId, id -> new EditorActionHandler() {
        });
    }

    public EditorActionHandler setActionHandler(String actionId, EditorActionHandler handler) {
        EditorActionHandler old = getActionHandler(actionId);
        handlers.put(actionId, handler);
        return old;
    }
}
