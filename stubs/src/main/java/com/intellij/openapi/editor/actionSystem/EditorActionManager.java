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
        if (com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(actionId) instanceof EditorAction) {
            return ((EditorAction) com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(actionId)).getHandler();
        }
        return handlers.computeIfAbsent(actionId, id -> new EditorActionHandler() {
        });
    }

    public EditorActionHandler setActionHandler(String actionId, EditorActionHandler handler) {
        EditorActionHandler old = getActionHandler(actionId);
        if (com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(actionId) instanceof EditorAction) {
            // as the IDE does: the handler goes into the editor action registered under the id
            return ((EditorAction) com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(actionId))
                .setupHandler(handler);
        }
        handlers.put(actionId, handler);
        return old;
    }
}
