// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ToolWindowManager: the tool windows of a project, made from plugin.xml's toolWindow entries.
package com.intellij.openapi.wm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.huawei.stubs.ide.PluginRegistry;
import com.huawei.stubs.ide.ToolWindowImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ex.ToolWindowManagerListener;

/** Tool windows by id; a toolWindow extension's factory fills its window when the window is first asked for. */
public class ToolWindowManager {
    private static final Map<Project, ToolWindowManager> MANAGERS = new ConcurrentHashMap<>();

    private final Project project;
    private final Map<String, ToolWindowImpl> windows = new ConcurrentHashMap<>();

    protected ToolWindowManager(Project project) {
        this.project = project;
    }

    public static ToolWindowManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, ToolWindowManager::new);
    }

    public ToolWindow getToolWindow(String id) {
        ToolWindowImpl window = windows.get(id);
        if (window != null) {
            return window;
        }
        for (PluginRegistry.Extension extension : PluginRegistry.getInstance().getExtensions("com.intellij.toolWindow")) {
            if (id.equals(extension.attributes.get("id"))) {
                synchronized (this) {
                    window = windows.get(id);
                    if (window == null) {
                        window = new ToolWindowImpl(id, this);
                        windows.put(id, window);
                        ToolWindowFactory factory = (ToolWindowFactory) PluginRegistry.getInstance()
                            .newInstance(extension.attributes.get("factoryClass"), null);
                        factory.init(window);
                        factory.createToolWindowContent(project, window);
                    }
                }
                return window;
            }
        }
        return null;
    }

    /** Tells the tool window listeners that a window was shown or hidden. */
    public void fireStateChanged() {
        project.getMessageBus().syncPublisher(ToolWindowManagerListener.TOPIC).stateChanged(this);
    }
}
