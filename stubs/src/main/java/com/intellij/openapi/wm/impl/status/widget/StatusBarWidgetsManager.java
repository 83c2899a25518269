// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager: the status bar widget factories of a project.
package com.intellij.openapi.wm.impl.status.widget;

import com.huawei.stubs.ide.PluginRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBarWidgetFactory;

public class StatusBarWidgetsManager {
    public StatusBarWidgetsManager(Project project) {
    }

    public StatusBarWidgetFactory findWidgetFactory(String id) {
        for (Object factory : PluginRegistry.getInstance().getExtensionInstances("com.intellij.statusBarWidgetFactory")) {
            if (id.equals(((StatusBarWidgetFactory) factory).getId())) {
                return (StatusBarWidgetFactory) factory;
            }
        }
        return null;
    }

    /**
     * Empty here; the IDE re-adds or drops the factory's widget by availability.
     */
    public void updateWidget(StatusBarWidgetFactory factory) {
    }
}
