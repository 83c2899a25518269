/*
 * Creates one StatusWidget per project, caches it in a concurrent map and removes the entry when
 * the widget is disposed. Every widget shares the ID constant, and the widget is available and can
 * be enabled on every project and status bar. getWidget returns the cached widget, or null before
 * creation or after disposal.
 */
package com.huawei.snap.chat.statusbar;

import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * 右下角状态栏插件Factory
 */
public class StatusWidgetFactory implements StatusBarWidgetFactory {
    public static final String ID = "com.huawei.codebot.codeelf.widget";
    /**
     * Keyed by project; the widget's dispose removes its own entry through disposeWidget.
     */
    private final Map<Project, StatusWidget> widgetForProject = new ConcurrentHashMap<>();

    @NonNls
    @NotNull
    @Override
    public String getId() {
        return ID;
    }

    @Nls
    @NotNull
    @Override
    public String getDisplayName() {
        return PluginInfoUtils.getPluginName();
    }

    @Override
    public boolean isAvailable(@NotNull Project project) {
        return true;
    }

    /**
     * computeIfAbsent returns the cached widget for a project it has already seen, so repeated
     * calls reuse one instance.
     */
    @Override
    public StatusBarWidget createWidget(@NotNull Project project) {
        // 通过map缓存当前项目的statusWidget，避免重复创建
        return widgetForProject.computeIfAbsent(project, k -> new StatusWidget(project, ID));
    }

    @Override
    public void disposeWidget(@NotNull StatusBarWidget statusBarWidget) {
        // Widgets of other types are ignored; the entry is removed by the widget's own project.
        if (statusBarWidget instanceof StatusWidget) {
            widgetForProject.remove(((StatusWidget) statusBarWidget).getProject());
        }
    }

    @Override
    public boolean canBeEnabledOn(@NotNull StatusBar statusBar) { return true; }

    public StatusWidget getWidget(Project project) {
        // Returns null when no widget is cached for the project.
        return widgetForProject.get(project);
    }
}
