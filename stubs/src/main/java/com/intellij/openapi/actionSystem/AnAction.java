// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.AnAction: an action a user can run.
package com.intellij.openapi.actionSystem;

import java.util.function.Supplier;
import javax.swing.Icon;
import javax.swing.JComponent;

/** An action: update decides whether it is enabled, actionPerformed does it. */
public abstract class AnAction {
    private final Presentation templatePresentation = new Presentation();
    private ShortcutSet shortcutSet;

    protected AnAction() {
    }

    protected AnAction(String text) {
        templatePresentation.setText(text);
    }

    protected AnAction(String text, String description, Icon icon) {
        templatePresentation.setText(text);
        templatePresentation.setDescription(description);
        templatePresentation.setIcon(icon);
    }

    protected AnAction(Supplier<String> text, Icon icon) {
        this(text == null ? null : text.get(), null, icon);
    }

    public final Presentation getTemplatePresentation() {
        return templatePresentation;
    }

    public void update(AnActionEvent e) {
    }

    public void beforeActionPerformedUpdate(AnActionEvent e) {
        update(e);
    }

    public abstract void actionPerformed(AnActionEvent e);

    /**
     * Only stores the set and ignores the component; IntelliJ also binds the shortcut to that
     * component.
     */
    public void registerCustomShortcutSet(ShortcutSet shortcutSet, JComponent component) {
        this.shortcutSet = shortcutSet;
    }

    @Override
    public String toString() {
        return String.valueOf(templatePresentation.getText());
    }
}
