// Stand-in for the terminal plug-in's org.jetbrains.plugins.terminal.TerminalView: the terminals of a project (none are opened here).
package org.jetbrains.plugins.terminal;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.intellij.openapi.project.Project;
import com.intellij.terminal.JBTerminalWidget;
import com.intellij.ui.content.Content;

public class TerminalView {
    private final Set<JBTerminalWidget> widgets = ConcurrentHashMap.newKeySet();

    private TerminalView() {
    }

    private static final Map<Project, TerminalView> VIEWS = new ConcurrentHashMap<>();

    public static TerminalView getInstance(Project project) {
        return VIEWS.computeIfAbsent(project, p -> new TerminalView());
    }

    /**
     * Nothing here adds to this set, unlike the plug-in, which lists its open terminals.
     */
    public Set<JBTerminalWidget> getWidgets() {
        return widgets;
    }

    public static JBTerminalWidget getWidgetByContent(Content content) {
        return content != null && content.getComponent() instanceof JBTerminalWidget ? (JBTerminalWidget) content.getComponent() : null;
    }
}
