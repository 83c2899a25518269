// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.DumbAwareAction: an action that may run while indexes are built.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import java.util.function.Consumer;

public abstract class DumbAwareAction extends AnAction implements DumbAware {
    protected DumbAwareAction() {
    }

    public static DumbAwareAction create(Consumer<? super AnActionEvent> actionPerformed) {
        return new DumbAwareAction() {
            @Override
            public void actionPerformed(AnActionEvent e) {
                actionPerformed.accept(e);
            }
        };
    }
}
