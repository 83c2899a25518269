// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ActionManager: the registered actions and their shortcuts.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.diagnostic.Logger;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.SwingUtilities;

import com.huawei.stubs.ide.MapDataContext;

/** Actions by id (plugin.xml's and those registered in code), their first keyboard shortcuts, and running them. */
public class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("ActionManager");

    private final Map<String, AnAction> actions = new java.util.concurrent.ConcurrentSkipListMap<>();
    private final Map<String, KeyboardShortcut> shortcuts = new ConcurrentHashMap<>();

    private ActionManager() {
        com.huawei.stubs.ide.IdeEditorActions.register(this);
    }

    public static ActionManager getInstance() {
        return INSTANCE;
    }

    public AnAction getAction(String id) {
        return id == null ? null : actions.get(id);
    }

    public String getId(AnAction action) {
        for (Map.Entry<String, AnAction> entry : actions.entrySet()) {
            if (entry.getValue() == action) {
                return entry.getKey();
            }
        }
        return null;
    }

    public List<String> getActionIds() {
        return new ArrayList<>(actions.keySet());
    }

    public void registerAction(String id, AnAction action) {
        if (actions.putIfAbsent(id, action) != null) {
            LOG.warning("action id is already registered: " + id);
        }
    }

    public void unregisterAction(String id) {
        actions.remove(id);
    }

    /** Sets the keymap's first shortcut of an action (the host calls this for plugin.xml's keyboard-shortcut). */
    public void setKeyboardShortcut(String id, KeyboardShortcut shortcut) {
        shortcuts.put(id, shortcut);
    }

    public KeyboardShortcut getKeyboardShortcut(String id) {
        return shortcuts.get(id);
    }

    /** Runs an action in the context of the focused project and editor, if its update leaves it enabled. */
    public void tryToExecute(AnAction action, InputEvent inputEvent, Component contextComponent, String place, boolean now) {
        if (action == null) {
            return;
        }
        Runnable run = () -> performAction(action, MapDataContext.current(), place, inputEvent);
        if (now) {
            run.run();
        } else {
            SwingUtilities.invokeLater(run);
        }
    }

    /** update, then (when it left the action enabled) the last update and actionPerformed; false when disabled. */
    public static boolean performAction(AnAction action, DataContext context, String place, InputEvent inputEvent) {
        Presentation presentation = action.getTemplatePresentation().copy();
        AnActionEvent event = new AnActionEvent(inputEvent, context, place == null ? "unknown" : place, presentation,
            INSTANCE, 0);
        action.update(event);
        if (presentation.isEnabled()) {
            action.beforeActionPerformedUpdate(event);
        }
        if (!presentation.isEnabled()) {
            return false;
        }
        action.actionPerformed(event);
        return true;
    }
}
