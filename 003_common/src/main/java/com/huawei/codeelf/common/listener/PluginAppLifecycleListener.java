/*
 * When the application frame is created, registers an uninstall listener tied to the full-line
 * completion plugin and refreshes the REQ agent first-use state; on closing, it clears that flag.
 * The flag is set to true at the first start under each new plugin version, which is recorded in
 * lastUseVersion, and set to false in appClosing. Within this class, that keeps it true only for
 * that first session.
 */
package com.huawei.codeelf.common.listener;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.state.StoryToCodePersistentState;
import com.huawei.codeelf.common.util.IconUtils;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.ide.AppLifecycleListener;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.ide.plugins.PluginStateListener;
import com.intellij.ide.plugins.PluginStateManager;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.ui.Messages;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginAppLifecycleListener implements AppLifecycleListener {
    private static final Logger log = LoggerFactory.getLogger(PluginAppLifecycleListener.class);

    @Override
    public void appFrameCreated(@NotNull List<String> commandLineArgs) {
        AppLifecycleListener.super.appFrameCreated(commandLineArgs);

        // 启动时监听插件安装状态
        listenPluginState();
        // 更新REQ智能体首次使用状态
        updateReqAgentState();
    }

    /**
     * 监听插件安装状态
     */
    private void listenPluginState() {
        // Without the full-line completion plugin installed, no listener is added, so the reset
        // and prompt below never happen in that session.
        PluginId pluginId = PluginId.getId("org.jetbrains.completion.full.line");
        if (PluginManagerCore.getPlugin(pluginId) == null) {
            return;
        }

        PluginStateManager.addStateListener(new PluginStateListener() {
            @Override
            public void install(@NotNull IdeaPluginDescriptor descriptor) {}

            @Override
            public void uninstall(@NotNull IdeaPluginDescriptor descriptor) {
                // The listener sees every plugin's uninstall and acts only on this plugin's.
                if (!PluginInfoUtils.getPluginId().getIdString().equals(descriptor.getPluginId().getIdString())) {
                    return;
                }
                // This is reset only when this plugin is uninstalled.
                CodeElfPersistentState.getInstance().isFullLineCompletionPluginDisabled = false;

                // The user is asked only when the other plugin is currently disabled; otherwise
                // there is nothing to re-enable.
                if (!PluginManagerCore.isDisabled(pluginId)) {
                    return;
                }

                int choice = Messages.showYesNoDialog(
                    I18nBundle.message("full.line.plugin.enable.description", PluginInfoUtils.getPluginName()),
                    PluginInfoUtils.getPluginName(),
                    I18nBundle.message("full.line.plugin.enable.dialog.yes"),
                    I18nBundle.message("full.line.plugin.enable.dialog.no"),
                    IconUtils.LOGO);
                // Anything but the yes button leaves the other plugin disabled.
                if (choice != Messages.YES) {
                    return;
                }

                PluginManager.enablePlugin("org.jetbrains.completion.full.line");
            }
        });
    }

    private void updateReqAgentState() {
        StoryToCodePersistentState state = StoryToCodePersistentState.getInstance().getState();
        log.info("updateReqAgentState - lastUseVersion: {}", state.lastUseVersion);
        String pluginVersion = PluginInfoUtils.getPluginVersion();
        // A stored version that differs from the current one, including a missing one next to a
        // non-null plugin version, marks the agent as unused for this version.
        if (StringUtils.equals(state.lastUseVersion, pluginVersion)) {
            // 当前版本已使用过
            return;
        }

        state.isFirstUse = true;
        state.lastUseVersion = pluginVersion;
        log.info("=== Reset req agent use state ===");
    }

    @Override
    public void appClosing() {
        // 重置首次使用标识
        StoryToCodePersistentState.getInstance().getState().isFirstUse = false;
    }
}
