/*
 * Keeps a configured set of plugins current against a marketplace URL and can disable the
 * full-line completion plugin. Each check compares the installed version with the newest
 * compatible marketplace version on a pooled thread. When the installed one is older, it either
 * queues a background download-and-install task or shows a notification offering install or
 * ignore. An ignore choice is stored in PropertiesComponent per plugin id and version, so only a
 * later version notifies again. A successful install offers an IDE restart.
 */
package com.huawei.codeelf.common.service;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.InstalledPluginsState;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.ide.plugins.PluginNode;
import com.intellij.ide.plugins.RepositoryHelper;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.intellij.openapi.util.BuildNumber;
import com.intellij.util.text.VersionComparatorUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginManagerService {
    private static final Logger log = LoggerFactory.getLogger(PluginManagerService.class);

    public static PluginManagerService getInstance() {
        // Application-level service: one instance serves all projects.
        return ApplicationManager.getApplication().getService(PluginManagerService.class);
    }

    public void checkForPluginUpdate(Project project) {
        // Without a marketplace URL, no plugin is checked.
        if (StringUtils.isBlank(TsBotServiceUtil.getMarketplaceUrl())) {
            return;
        }
        boolean autoUpdate = VersionUtil.autoUpdatePlugin();
        for (String pluginId : VersionUtil.getPluginsToUpdate()) {
            // A plugin that is not installed yields null here, and the overload then skips it.
            IdeaPluginDescriptor pluginDescriptor = PluginManagerCore.getPlugin(PluginId.getId(pluginId));
            checkForPluginUpdate(project, pluginDescriptor, autoUpdate, null);
        }
    }

    /**
     * plugin - The plugin to check for updates
     * autoUpdate - If set to true, it will automatically install updates for the specified plugin. If
     * set to false, it will only notify about new versions without performing automatic updates.
     * targetVersion - If not blank, the check is skipped when the installed version is not older than it.
     */
    public void checkForPluginUpdate(Project project, IdeaPluginDescriptor plugin, boolean autoUpdate,
        String targetVersion) {
        // Stops before any network work when the plugin is not installed or the IDE already
        // records it as updated. Example: targetVersion "1.3.0" with "1.2.5" installed compares
        // below 0, so the check goes on.
        if (plugin == null
            || InstalledPluginsState.getInstance().wasUpdated(plugin.getPluginId())
            || (StringUtils.isNotBlank(targetVersion)
            && VersionComparatorUtil.compare(plugin.getVersion(), targetVersion) >= 0)) {
            return;
        }
        // Loading the marketplace list is network I/O, so it stays off the calling thread.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            String pluginId = plugin.getPluginId().getIdString();
            Optional<PluginNode> latestPluginOptional = getLatestPlugin(pluginId);
            if (latestPluginOptional.isEmpty()) {
                log.warn("{} plugin not found", plugin.getName());
                return;
            }
            PluginNode latestPlugin = latestPluginOptional.get();
            log.info("Installed {} version: {}", plugin.getName(), plugin.getVersion());
            log.info("Latest {} version: {}", plugin.getName(), latestPlugin.getVersion());
            // VersionComparatorUtil compares numeric parts as numbers, so "1.10.0" counts as newer
            // than "1.9.2". An equal or newer installed version ends the check.
            if (VersionComparatorUtil.compare(plugin.getVersion(), latestPlugin.getVersion()) >= 0) {
                return;
            }

            if (autoUpdate) {
                autoInstallPluginTask(project, latestPlugin);
            } else if (!isIgnoreUpdateTips(latestPlugin)) {
                notifyNewVersion(project, latestPlugin);
            }
        });
    }

    /**
     * 判断是否忽略升级提示
     * @param pluginNode 插件内容
     * @return 是否忽略升级提示
     */
    private boolean isIgnoreUpdateTips(PluginNode pluginNode) {
        String ignoreNotificationKey = getKeyFromPluginNode(pluginNode);
        // An unset key reads as null, which does not equal the enable value, so tips show by
        // default.
        return CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(ignoreNotificationKey));
    }

    /**
     * 升级插件提示，后台任务
     * @param project 工程
     * @param pluginNode 插件对象
     */
    public static void autoInstallPluginTask(Project project, PluginNode pluginNode) {
        // Queued as a backgroundable task so the download shows progress titled with the plugin
        // name.
        new Task.Backgroundable(project, I18nBundle.message("auto.update.plugin.task.title", pluginNode.getName())) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                PluginManagerService.autoInstallPlugin(project, pluginNode, indicator);
            }
        }.queue();
    }

    /**
     * 执行下载和升级插件，显示进度
     * @param project 工程
     * @param pluginNode 插件对象
     * @param indicator 进度条
     */
    private static synchronized void autoInstallPlugin(Project project, @NotNull PluginNode pluginNode,
        ProgressIndicator indicator) {
        // Static synchronized makes install tasks run one at a time, for example an automatic one
        // and one started from the notification. The wasUpdated check runs inside that lock.
        try {
            BuildNumber buildNumber = ApplicationInfo.getInstance().getBuild();
            PluginDownloader downloader = PluginDownloader.createDownloader(pluginNode,
                TsBotServiceUtil.getMarketplaceUrl(), buildNumber);

            if (!InstalledPluginsState.getInstance().wasUpdated(pluginNode.getPluginId())) {
                // The install runs, and success is announced, only when prepareToInstall returns
                // true; otherwise the task ends silently.
                if (downloader.prepareToInstall(indicator)) {
                    downloader.install();
                    notifyUpdateSuccess(project, pluginNode);
                }
            }
        } catch (IOException ex) {
            // The log names the target plugin, while the warning shown to the user names this
            // plugin.
            log.error("{}: {}", I18nBundle.message("plugin.update.fail", pluginNode.getName()), ex.getMessage());
            NotificationUtil.warn(
                project,
                PluginInfoUtils.getPluginName(),
                I18nBundle.message("plugin.update.fail", PluginInfoUtils.getPluginName()),
                null);
        }
    }

    private void notifyNewVersion(Project project, PluginNode pluginNode) {
        List<NotificationAction> notificationActions = new ArrayList<>();
        // Agree queues the install task; ignore stores a per-version flag that isIgnoreUpdateTips
        // reads.
        notificationActions.add(agreeNotificationAction(project, pluginNode));
        notificationActions.add(ignoreNotificationAction(pluginNode));
        NotificationUtil.infos(
            project,
            PluginInfoUtils.getPluginName(),
            I18nBundle.message("plugin.new.version.tips", pluginNode.getVersion(), pluginNode.getName()),
            notificationActions);
    }

    private NotificationAction agreeNotificationAction(Project project, PluginNode pluginNode) {
        return new NotificationAction(I18nBundle.message("notification.agree.action.text")) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                PluginManagerService.autoInstallPluginTask(project, pluginNode);
                // The notification expires after the install is queued, so the action cannot be
                // started again from it.
                notification.expire();
            }
        };
    }

    private NotificationAction ignoreNotificationAction(PluginNode pluginNode) {
        return new NotificationAction(I18nBundle.message("notification.ignore.action.text")) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                notification.expire();
                PropertiesComponent.getInstance().setValue(getKeyFromPluginNode(pluginNode),
                    CommonSwitchEnum.enable.value);
            }
        };
    }

    private String getKeyFromPluginNode(PluginNode pluginNode) {
        // Example: id "com.example.tool" and version "2.1.0" give
        // "ignore.upgrade.com.example.tool.2.1.0".
        StringBuilder ignoreNotificationKey = new StringBuilder("ignore.upgrade");
        ignoreNotificationKey.append(".").append(pluginNode.getPluginId().getIdString());
        ignoreNotificationKey.append(".").append(pluginNode.getVersion());
        return ignoreNotificationKey.toString();
    }

    private static void notifyUpdateSuccess(Project project, PluginNode pluginNode) {
        NotificationUtil.info(
            project,
            PluginInfoUtils.getPluginName(),
            I18nBundle.message("plugin.update.success.tips", pluginNode.getName()),
            new NotificationAction(I18nBundle.message("restart.ide.action.text")) {
                @Override
                public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                    // The restart lets the installed version load.
                    ApplicationManager.getApplication().restart();
                }
            });
    }

    /**
     *  根据pluginId获取PluginNode
     * @param pluginId id
     * @return Optional<PluginNode> 插件对象
     */
    public static Optional<PluginNode> getLatestPlugin(@NotNull String pluginId) {
        try {
            // Loads the whole marketplace list on each call and keeps the first entry with a
            // matching id that is compatible with the running IDE. Any exception is logged at info
            // level and turns into an empty result.
            List<PluginNode> pluginNodes =
                RepositoryHelper.loadPlugins(TsBotServiceUtil.getMarketplaceUrl(), null, null);
            if (pluginNodes.isEmpty()) {
                return Optional.empty();
            }
            return pluginNodes.stream()
                .filter(pluginNode -> pluginNode.getPluginId().getIdString().equals(pluginId))
                .filter(PluginManagerCore::isCompatible)
                .findFirst();
        } catch (Exception ex) {
            log.info("loadPlugins failed.", ex);
            return Optional.empty();
        }
    }

    /**
     * 禁用全行补全插件后弹出通知提醒用户
     * @param project 项目对象
     */
    public void disableFullLineCompletionPlugin(Project project) {
        // Once the flag is set, this method never acts again, even if the user enables the plugin
        // later.
        if (CodeElfPersistentState.getInstance().isFullLineCompletionPluginDisabled) {
            return;
        }
        PluginId pluginId = PluginId.getId("org.jetbrains.completion.full.line");
        try {
            // A plugin that is absent or already disabled returns without setting the flag, so
            // later calls check again.
            if (PluginManagerCore.getPlugin(pluginId) == null || PluginManagerCore.isDisabled(pluginId)) {
                return;
            }
            PluginManager.disablePlugin("org.jetbrains.completion.full.line");
            // The flag is set and the notification shown only after the plugin is confirmed
            // disabled.
            if (PluginManagerCore.isDisabled(pluginId)) {
                CodeElfPersistentState.getInstance().isFullLineCompletionPluginDisabled = true;
                NotificationUtil.info(project,
                    PluginInfoUtils.getPluginName(),
                    I18nBundle.message("full.line.plugin.disable.description"), null);
            }
        } catch (Exception e) {
            log.error("Disable full-line completion plugin failed" + e.getMessage());
        }
    }
}
