// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ActionGroup: a group of actions.
package com.intellij.openapi.actionSystem;

public abstract class ActionGroup extends AnAction {
    protected ActionGroup() {
    }

    protected ActionGroup(String text, boolean popup) {
        super(text);
    }

    public abstract AnAction[] getChildren(AnActionEvent e);

    @Override
    public void actionPerformed(AnActionEvent e) {
    }
}
