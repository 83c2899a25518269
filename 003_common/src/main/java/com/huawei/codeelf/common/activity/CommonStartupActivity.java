/*
 * Prepares the plugin each time a project opens at startup, and may run while indexing is still
 * going on. It sets up logging, manages related plugins, shows one-time notices, migrates stored
 * settings and makes sure the plugin's project directory holds a .gitignore. These steps run in
 * order on the startup call, except the region check and the custom language map read, which go to
 * a pooled thread. Each migration step is gated by a first-installation flag in
 * CodeElfPersistentState and clears that flag when it runs. The .gitignore step is keyed by the
 * project base path in a map in the same state.
 */
package com.huawei.codeelf.common.activity;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.service.PluginManagerService;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.settings.LogLevel;
import com.huawei.codeelf.common.settings.SettingsKey;
import com.huawei.codeelf.common.statusbar.CheckRegionStatus;
import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.options.advanced.AdvancedSettingsConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 启动类开启StartupActivity
 */
public class CommonStartupActivity implements StartupActivity.DumbAware {
    /** 用于记录日志Logger对象 */
    private static final Logger log = LoggerFactory.getLogger(CommonStartupActivity.class);

    /**
     * 这里要对重构的插件或存量数据做迁移或数据格式刷新
     */
    @Override
    public void runActivity(@NotNull Project project) {
        // 初始化日志配置
        LogConfigUtil.initLogger();
        // 插件管理
        managePlugins(project);
        // 提示clion有限支持
        notifyCLionLimit(project);
        // 适配老版本用户配置
        refreshSettings();
        // 确保插件目录下的.gitignore文件存在
        checkGitIgnore(project);
        // JetBrains Client下提示不支持
        if (PluginInfoUtils.isJetbrainsClient()) {
            // Only an error notice is shown here; the logging, plugin and settings steps above
            // have already run.
            NotificationUtil.error(project, PluginInfoUtils.getPluginName(), I18nBundle.message("jbc.rd.not.support"), null);
        }
        // Runs off the startup thread so that the region check and the language config read do not
        // hold up project opening; the region check runs only on internal builds.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            if (VersionUtil.isInternal()) {
                CheckRegionStatus.checkRegion(project);
            }
            // 读取用户配置的自定义语言映射关系
            LanguageMapUtil.readCustomizedLanguageConfig();
        });
    }

    /**
     * 确保插件目录下的.gitignore文件存在，创建后在设置中记录，每个项目只处理一次
     *
     * @param project 入口参数
     */
    private void checkGitIgnore(Project project) {
        // A project without a base directory is skipped, and nothing is recorded for it.
        VirtualFile baseDir = project.getBaseDir();
        if (baseDir == null) {
            return;
        }
        // Any recorded value stops the check. Entries are written only after a successful create,
        // so a project whose plugin directory is missing is checked again at every startup.
        Boolean hasWriteGitignore = CodeElfPersistentState.getInstance().codemateDirGitignoreWriteStatusMap.get(baseDir.getPath());
        if (hasWriteGitignore != null) {
            return;
        }

        // The plugin's project-level directory must already exist; this method never creates it.
        String pluginFileName = VersionUtil.getProjectLevelRootName();
        VirtualFile pluginFileDir = baseDir.findChild(pluginFileName);
        if (pluginFileDir == null) {
            log.info("{} is not exist.", pluginFileName);
            return;
        }

        // An existing .gitignore is left untouched whatever it contains, and nothing is recorded
        // in the map.
        VirtualFile gitIgnoreFile = pluginFileDir.findChild(".gitignore");
        if (gitIgnoreFile != null) {
            log.info("{}/.gitignore already exist.", pluginFileName);
            return;
        }

        // VirtualFile changes must run inside a write action, so creating the file and recording
        // it are wrapped in a write command for this project.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            try {
                VirtualFile gitIgnoreFileByCreate = pluginFileDir.createChildData(this, ".gitignore");
                gitIgnoreFileByCreate.setCharset(StandardCharsets.UTF_8);
                // The content "*" makes git ignore every entry in the plugin directory, including
                // this .gitignore itself.
                gitIgnoreFileByCreate.setBinaryContent("*".getBytes(StandardCharsets.UTF_8));
                // 在设置中记录已存在 .gitignore 文件
                CodeElfPersistentState.getInstance().codemateDirGitignoreWriteStatusMap.put(baseDir.getPath(), true);
            } catch (IOException e) {
                // The map is not updated on failure, so the next startup tries again.
                log.error("Failed to create and write content to .gitignore: {}", e.getMessage());
            }
        });
    }

    /**
     * The full-line completion plugin is disabled on every startup; the update check runs only
     * when VersionUtil.autoCheckPluginUpdate() allows it.
     */
    private void managePlugins(Project project) {
        PluginManagerService service = PluginManagerService.getInstance();
        service.disableFullLineCompletionPlugin(project);
        if (VersionUtil.autoCheckPluginUpdate()) {
            service.checkForPluginUpdate(project);
        }
    }

    /**
     * 通知clion本插件对clion有限支持
     *
     * @param project 入口参数
     */
    private void notifyCLionLimit(@NotNull Project project) {
        // The flag is cleared only after the notice is shown. On any IDE other than CLion 252 it
        // stays set, and this check repeats at each startup.
        if (!CodeElfPersistentState.getInstance().isFirstInstallationV7) {
            return;
        }
        // CLion 252版本首次提示有限支持，并提供跳转到高级设置的入口
        if (PluginInfoUtils.isCLionVersion() && (PluginInfoUtils.getMajorIntelliJIDEAVersion() == 252)) {
            // Uses the warning variant that does not hide, with an action that opens the Advanced
            // Settings page for this project.
            NotificationUtil.warnNotHide(project, PluginInfoUtils.getPluginName(), I18nBundle.message("clion.nova.limit.warn"),
                new NotificationAction(I18nBundle.message("advanced.settings")) {
                        @Override
                        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                            ShowSettingsUtil.getInstance().showSettingsDialog(project, AdvancedSettingsConfigurable.class);
                        }
                    }
            );
            // Cleared after showing, so the notice appears at most once per installation.
            CodeElfPersistentState.getInstance().isFirstInstallationV7 = false;
            return;
        }
    }

    // 适配老版本用户配置，然后在插件启动时刷新并兼容
    private void refreshSettings() {
        // 刷新自动补行设置
        if ("on".equals(PropertiesComponent.getInstance().getValue(SettingsKey.NEWLINE))) {
            // Legacy "on" and "off" values are rewritten to the CommonSwitchEnum values; any other
            // stored value, including none, is left as it is.
            PropertiesComponent.getInstance().setValue(SettingsKey.NEWLINE, CommonSwitchEnum.enable.value);
        }
        if ("off".equals(PropertiesComponent.getInstance().getValue(SettingsKey.NEWLINE))) {
            PropertiesComponent.getInstance().setValue(SettingsKey.NEWLINE, CommonSwitchEnum.disable.value);
        }
        // Maps legacy lowercase level names to LogLevel values. For example, a stored "info"
        // becomes LogLevel.INFO.getLevel(); an unmapped or null level is kept unchanged.
        Map<String, String> logLevelMap = new HashMap<String, String>() {{
                put("debug", LogLevel.DEBUG.getLevel());
                put("info", LogLevel.INFO.getLevel());
                put("error", LogLevel.ERROR.getLevel());
                put("off", LogLevel.OFF.getLevel());
            }
        };
        String prevLogLevel = CodeElfPersistentState.getInstance().logLevel;
        if (logLevelMap.containsKey(prevLogLevel)) {
            CodeElfPersistentState.getInstance().logLevel = logLevelMap.get(prevLogLevel);
        }
        // Order matters here. On a first run of a non-internal HC build, V3 writes residencetime
        // "300" and V8 then overwrites it with "75".
        refreshSettingsV3();
        refreshSettingsV4();
        refreshSettingsV5();
        refreshSettingsV6();
        if (VersionUtil.isHc()) {
            refreshSettingsV8();
        }
    }

    /**
     * First-installation defaults. These overwrite whatever values are already stored, then clear
     * isFirstInstallationV3 so they are applied only once.
     */
    private void refreshSettingsV3() {
        if (!CodeElfPersistentState.getInstance().isFirstInstallationV3) {
            return;
        }
        // 首次安装缺省值设置
        PropertiesComponent.getInstance().setValue(SettingsKey.NEWLINE, CommonSwitchEnum.enable.value);

        // 开启分级开关，内测版本驻留时长为75，其他版本为300
        PropertiesComponent.getInstance().setValue(SettingsKey.MODELLEVELATUO, CommonSwitchEnum.enable.value);
        if (VersionUtil.isInternal()) {
            PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.residencetime", "75");
        } else {
            PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.residencetime", "300");
        }
        // 开启开源检索枚举开关
        PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.OpenSourceRetrieval", CommonSwitchEnum.enable.value);
        // 开启UT SA增强
        PropertiesComponent.getInstance().setValue(SettingsKey.UT_SA_ENHANCE, "enabled");
        // 退出条件
        CodeElfPersistentState.getInstance().isFirstInstallationV3 = false;
    }

    /**
     * Applied once, but clears isFirstInstallationV4 on every build. A non-internal build never
     * gets these formatting defaults, even if it later becomes internal.
     */
    private void refreshSettingsV4() {
        if (!CodeElfPersistentState.getInstance().isFirstInstallationV4) {
            return;
        }
        // 内测版本修改生成前后自动格式化缺省设置为关闭
        if (VersionUtil.isInternal()) {
            PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.enableautoreformatbefore", "false");
            PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.enableautoreformatafter", "false");
        }
        // 退出条件
        CodeElfPersistentState.getInstance().isFirstInstallationV4 = false;
    }

    /**
     * Turns the toolbar, shortcut-tip and no-disturb switches off once, then clears
     * isFirstInstallationV5.
     */
    private void refreshSettingsV5() {
        if (!CodeElfPersistentState.getInstance().isFirstInstallationV5) {
            return;
        }
        // 将codeGenToolbarSwitch、codeGenShortKeyTipsSwitch、noDisturbMode设置为关闭,并固化结果
        PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenToolbarSwitch"
            , String.valueOf(CommonSwitchEnum.disable.value));
        PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenShortKeyTipsSwitch"
            , String.valueOf(CommonSwitchEnum.disable.value));
        PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.noDisturbMode"
            , String.valueOf(CommonSwitchEnum.disable.value));
        // 退出条件
        CodeElfPersistentState.getInstance().isFirstInstallationV5 = false;
    }

    /**
     * Gated by isFirstInstallationV8 and clears that same flag after turning the add-to-chat
     * overlay switch off.
     */
    private void refreshSettingsV6() {
        if (!CodeElfPersistentState.getInstance().isFirstInstallationV8) {
            return;
        }
        // 设置添加到对话开关关闭并固化结果
        PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.addToChatOverlaySwitch"
            , String.valueOf(CommonSwitchEnum.disable.value));
        // 退出条件
        CodeElfPersistentState.getInstance().isFirstInstallationV8 = false;
    }

    /**
     * Called only on HC builds and gated by isFirstInstallationV9. On other builds the flag stays
     * set, so this step would still run if the build later became HC.
     */
    private void refreshSettingsV8() {
        if (!CodeElfPersistentState.getInstance().isFirstInstallationV9) {
            return;
        }
        // 非内测版本将驻留时长和最小防抖时长配置为75
        if (!VersionUtil.isInternal()) {
            PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.residencetime", "75");
            // Sets the minimum debounce time to match the residence time, both "75", on
            // non-internal builds.
            PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.debouncetimemin", "75");
        }
        // 退出条件
        CodeElfPersistentState.getInstance().isFirstInstallationV9 = false;
    }
}
