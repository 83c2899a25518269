// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.DefaultActionGroup: a group holding a list of actions.
package com.intellij.openapi.actionSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> children = new CopyOnWriteArrayList<>();

    public DefaultActionGroup() {
    }

    public DefaultActionGroup(String text, boolean popup) {
        super(text, popup);
    }

    public void add(AnAction action) {
        // Appends without the platform's check against adding one action twice.
        children.add(action);
    }

    public void remove(AnAction action) {
        children.remove(action);
    }

    @Override
    public AnAction[] getChildren(AnActionEvent e) {
        return children.toArray(new AnAction[0]);
    }
}
