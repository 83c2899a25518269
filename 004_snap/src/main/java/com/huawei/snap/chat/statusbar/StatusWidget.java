/*
 * Drives a per-project status-bar icon that shows login and code-prompt state, and opens a tools
 * popup when clicked. Both setStatus methods record a file extension in the shared lastExtension
 * field, recompute status on the UI thread and ask the status bar to redraw this widget's ID. That
 * redraw calls IconPresentation.getIcon, which recomputes status from lastExtension and picks a
 * dark or light icon. Each click builds the popup afresh, and its code-prompt and language items
 * write to PropertiesComponent and then call setStatus on every open project's widget, so all
 * icons refresh.
 */
package com.huawei.snap.chat.statusbar;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.language.LanguageInfo;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.settings.configurable.CodeElfConfigurable;
import com.huawei.codeelf.common.statusbar.IconProvider;
import com.huawei.codeelf.common.statusbar.PluginStatus;
import com.huawei.codeelf.common.statusbar.StatusBarUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.code.ui.settings.SettingsUtil;
import com.huawei.snap.code.ui.settings.tree.CodeLanguageCheckTree;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.keymap.impl.ui.EditKeymapsDialog;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.util.Consumer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 右下角状态栏插件
 */
@Slf4j
public class StatusWidget implements StatusBarWidget {
    private final Project project;
    private String id;
    /**
     * Last result of getPluginStatus, LOGOUT until the first setStatus or icon paint; the login
     * items in the popup read it to choose between login and logout.
     */
    private PluginStatus status = PluginStatus.LOGOUT;
    /**
     * Extension last given to setStatus; the no-argument setStatus resets it to empty, and getIcon
     * reuses it so a plain repaint keeps the per-language state.
     */
    private String lastExtension = "";
    /**
     * These two icons mark popup switches: RIGHT for on, ERROR for off.
     */
    private static final Icon RIGHT_ICON_SVG = IconLoader.getIcon("/icons/right.svg", StatusWidget.class);
    private static final Icon ERROR_ICON_SVG = IconLoader.getIcon("/icons/error.svg", StatusWidget.class);

    /**
     * The factory passes its single ID constant, so every project's widget carries the same ID.
     */
    public StatusWidget(Project project, String id) {
        this.project = project;
        this.id = id;
    }

    @Override
    public StatusWidget.IconPresentation getPresentation() {
        return new StatusWidget.IconPresentation();
    }

    @Override
    public void install(@NotNull StatusBar statusBar) { }

    /**
     * 登录状态
     *
     * @return 状态枚举
     */
    public PluginStatus getPluginStatus(String extension) {
        // Precedence: not logged in gives LOGOUT whatever the switches say; otherwise, and only
        // when isInternal is true, a widget-disable setting for the extension or a global
        // code-prompt property equal to the disable value gives DISABLE; anything else gives
        // LOGIN. Example: logged in, isInternal false and prompt disabled gives LOGIN.
        PluginStatus pluginStatus;
        // 按登录状态/华为/生成开关描述顺序排序
        if (!LoginService.getInstance().isLogin()) {
            pluginStatus = PluginStatus.LOGOUT;
        } else if (VersionUtil.isInternal() && (SettingsUtil.isWidgetStatusDisable(project, extension)
                || CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance()
                .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt")))) {
            pluginStatus = PluginStatus.DISABLE;
        } else {
            pluginStatus = PluginStatus.LOGIN;
        }
        return pluginStatus;
    }


    /**
     * The work is deferred with invokeLater, so the field writes and the redraw happen on the UI
     * thread; synchronized covers only the scheduling call, not the lambda body. Clearing
     * lastExtension makes later repaints ignore any per-language setting.
     */
    public synchronized void setStatus() {
        ApplicationManager.getApplication().invokeLater(() -> {
            // The log shows the status from before it is recomputed.
            log.debug("[StatusWidget] setStatus: {}", status.name());
            lastExtension = "";
            status = getPluginStatus("");
            updateWidgetStatus();
        });
    }

    /**
     * Same as the no-argument setStatus, but keeps the extension, so later repaints keep checking
     * that file type's widget-disable setting.
     */
    public synchronized void setStatus(String extension) {
        ApplicationManager.getApplication().invokeLater(() -> {
            log.debug("[StatusWidget] setStatus: {}", status.name());
            lastExtension = extension;
            status = getPluginStatus(extension);
            updateWidgetStatus();
        });
    }

    /**
     * Each guard returns silently: with no window manager, a missing or disposed project, or no
     * status bar for the project, there is nothing to redraw.
     */
    private void updateWidgetStatus() {
        WindowManager instance = WindowManager.getInstance();
        if (instance == null) {
            return;
        }
        if (project == null || project.isDisposed()) {
            return;
        }
        StatusBar statusBar = instance.getStatusBar(project);
        log.debug("[StatusWidget] getStatusBar");
        if (statusBar == null) {
            return;
        }
        log.debug("[StatusWidget] updateWidget: {}", ID());
        // updateWidget triggers getIcon, which recomputes status itself from lastExtension.
        statusBar.updateWidget(ID());
    }

    public Project getProject() {
        return project;
    }

    @Override
    public void dispose() {
        // Uses the same guards as updateWidgetStatus; removal from the factory cache is then
        // deferred to the UI thread.
        WindowManager instance = WindowManager.getInstance();
        if (instance == null) {
            return;
        }
        if (project == null || project.isDisposed()) {
            return;
        }
        StatusBar statusBar = instance.getStatusBar(project);
        if (statusBar == null) {
            return;
        }
        ApplicationManager.getApplication().invokeLater(() -> {
            // Looks up a StatusBarWidgetFactory service on the project and, if one is found, asks
            // it to drop this widget from its per-project cache.
            final StatusBarWidgetFactory factory = project.getService(StatusBarWidgetFactory.class);
            if (factory != null) {
                factory.disposeWidget(this);
            }
        });
    }

    @NotNull
    @Override
    public String ID(){
        // Returns the ID given at construction, which updateWidgetStatus passes to the status bar.
        return id;
    }

    private class IconPresentation implements StatusBarWidget.IconPresentation {
        @Nullable
        @Override
        public Icon getIcon() {
            log.debug("[IconPresentation] Start getIcon");
            Icon icon;
            // 获取status状态，更新图标
            status = getPluginStatus(lastExtension);
            // Only the exact value "dark" selects the dark map; any other theme value uses the
            // light map. A status with no map entry yields null, which the @Nullable return
            // allows.
            if (UiUtils.getThemeColor().equals("dark")) {
                log.debug("[IconPresentation] getIcon dark");
                icon = IconProvider.loginStatusIconDarkMap.get(status);
            } else {
                log.debug("[IconPresentation] getIcon light");
                icon = IconProvider.loginStatusIconLightMap.get(status);
            }
            log.debug("[IconPresentation] End getIcon: {}", icon);
            return icon;
        }

        @Nullable
        @Override
        public Consumer<MouseEvent> getClickConsumer() {
            return mouseEvent -> {
                JPopupMenu popupMenu = createMoreToolsPopupMenu();
                final Dimension size = popupMenu.getPreferredSize();
                // Places the menu above and to the left of the pointer. Example: a click at
                // (20,10) with a 200x150 menu shows it at (-185,-145) relative to the source, so
                // its bottom-right corner sits 5 pixels up and left of the click.
                popupMenu.show((Component) mouseEvent.getSource(), mouseEvent.getX() - size.width - 5, mouseEvent.getY() - size.height - 5);
            };
        }

        @Override
        public String getTooltipText() {
            // The tooltip is the plugin name, the same name used as the title of every
            // notification here.
            return PluginInfoUtils.getPluginName();
        }
    }

    /**
     * Menu order: login items that depend on the build, then feedback, documentation, keymap and
     * settings, and on isInternal builds the code switch and language items. Building on every
     * click means labels and icons reflect the current status and stored settings.
     */
    private JPopupMenu createMoreToolsPopupMenu() {
        JPopupMenu popupMenu;
        final JMenuItem viewdoc = new JMenuItem(
                I18nBundle.message("view.codemate.doc", PluginInfoUtils.getPluginName()),
                IconProvider.getPluginDocIcon());
        viewdoc.addActionListener(event -> {
            try {
                BrowserUtil.browse(new URI(CommonBundle.message("codemate.doc.url")));
            } catch (URISyntaxException e) {
                // A malformed documentation URL in the bundle surfaces as an unchecked exception
                // thrown from the click handler.
                throw new RuntimeException(e);
            }
        });

        JMenuItem keyword = new JMenuItem(
                I18nBundle.message("view.keymap.settings"), IconProvider.getHotKeyIcon());
        // Opens the keymap editor focused on that action id.
        keyword.addActionListener(e -> new EditKeymapsDialog(project, "codespirit.cyclePrevInlays").show());

        JMenuItem viewConfig = new JMenuItem(
                I18nBundle.message("view.codemate.settings"), IconProvider.getSettingsIcon());
        // Opens the settings dialog at the CodeElfConfigurable page.
        viewConfig.addActionListener(e -> ShowSettingsUtil.getInstance().showSettingsDialog(project, CodeElfConfigurable.class));

        popupMenu = new JPopupMenu();
        // 按版本添加登录相关菜单项
        if (VersionUtil.isHcs()){
            // isHcs builds get one item that toggles between login and logout, isInternal builds
            // get StatusBarUtil's login items for the current status, and other builds get no
            // login item.
            JMenuItem loginWithAccount = getjMenuItem();
            popupMenu.add(loginWithAccount);
        } else if (VersionUtil.isInternal()){
            StatusBarUtil.addLoginActions(project, popupMenu, status);
        }
        StatusBarUtil.addFeedBackItem(popupMenu);
        StatusBarUtil.addHiCodeDoc(popupMenu, viewdoc);
        popupMenu.add(keyword);
        popupMenu.add(viewConfig);

        // 华为版本才显示生成开关
        if (VersionUtil.isInternal() && (!SettingsUtil.isWidgetStatusDisable(project, "")
                || CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance()
                .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt")))) {
            // The switch appears on isInternal builds when the widget is not disabled for the
            // empty extension, or when the global prompt is already disabled, so an item stays
            // available to turn the prompt back on.
            JMenuItem codeSwitchItem = getCodeSwitchjMenuItem();
            popupMenu.add(codeSwitchItem);
        }

        // 华为版本才显示语言开关
        if (VersionUtil.isInternal()) {
            addLanguageMenuItem(popupMenu);
        }
        return popupMenu;
    }

    @NotNull
    private JMenuItem getjMenuItem() {
        // The label is fixed from status when the menu is built, but the click checks status
        // again: LOGIN logs out and sends a message, while LOGOUT or DISABLE opens the login
        // dialog.
        JMenuItem loginWithAccount = new JMenuItem();
        String loginText = I18nBundle.message("login.with.hcs.account");
        loginWithAccount.setText(PluginStatus.LOGIN.equals(status) ? I18nBundle.message("logout.with.account") : loginText);
        loginWithAccount.addActionListener(event -> {
            if (PluginStatus.LOGIN.equals(status)) {
                LoginStatusChangedHandler.logoutWithSendMessage();
            } else {
                LoginService.getInstance().showLoginDialog(project);
            }
        });
        return loginWithAccount;
    }

    @NotNull
    private JMenuItem getCodeSwitchjMenuItem() {
        // The icon mirrors the global code-prompt property: ERROR when it equals the disable
        // value, RIGHT otherwise, including when it is unset. A click flips the property, shows a
        // notification and refreshes the icons.
        JMenuItem codeSwitchItem;
        if (CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance()
                .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt"))) {
            codeSwitchItem = new JMenuItem(I18nBundle.message("settings.code.switch.description"),
                    ERROR_ICON_SVG);
        } else {
            codeSwitchItem = new JMenuItem(I18nBundle.message("settings.code.switch.description"),
                    RIGHT_ICON_SVG);
        }
        codeSwitchItem.addActionListener(event
                -> {
            if (CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance()
                    .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt"))) {
                // 如果当前为本地缓存的数据为关闭状态，则开启
                PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt",
                        CommonSwitchEnum.enable.value);
                NotificationUtil.info(project,
                        PluginInfoUtils.getPluginName(),
                        I18nBundle.message("generate.switch.open.tip"),
                        null
                );
            } else {
                // 如果当前为本地缓存的数据为开启状态，则关闭
                PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt",
                        CommonSwitchEnum.disable.value);
                NotificationUtil.info(project,
                        PluginInfoUtils.getPluginName(),
                        I18nBundle.message("generate.switch.close.tip"),
                        null
                );
            }

            // 刷新右下角的状态栏图标
            Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
            // Uses the no-argument setStatus, so each widget's lastExtension is cleared and its
            // status is recomputed for the empty extension.
            Arrays.stream(openProjects).forEach(project -> LoginStatusChangedHandler
                    .getWidget(project).ifPresent(StatusWidget::setStatus));
        });
        return codeSwitchItem;
    }

    /**
     * Adds at most one item, for the language of the file in the selected editor. It returns
     * without adding anything when there is no editor, no PSI file, no stored language config, or
     * no language mapped to the file's extension.
     */
    private void addLanguageMenuItem(@NotNull JPopupMenu popupMenu) {
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        if (editor == null) {
            return;
        }
        // psi文件提供代码语言配置/插件开关获取
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (psiFile == null) {
            return;
        }
        String extension = psiFile.getVirtualFile().getExtension();
        // 读取本地存储的语言配置
        Map<String, LanguageInfo> language = SettingsUtil
                .getLocalLanguage(CodeLanguageCheckTree.getInstance().getStoreKey());
        // 没有语言配置则不展示
        if (ObjectUtils.isEmpty(language)) {
            return;
        }
        // 根据文件扩展名获取对应的语言
        Set<String> languages = SettingsUtil.getExtensionToLanguageMap().get(extension);
        if (languages == null) {
            return;
        }
        // 当前功能开关指向configurable里的语言列表，这里复用
        CodeLanguageCheckTree instance = CodeLanguageCheckTree.getInstance();
        JMenuItem languageItem = null;
        // Languages that are missing from the stored config or not enabled are skipped; if the
        // global prompt is disabled when the first enabled language is reached, the loop stops
        // with no item.
        for (String languageName : languages) {
            // Stored language keys are lower-case, so the mapped name is lower-cased with ROOT to
            // match.
            LanguageInfo languageInfo = language.getOrDefault(languageName.toLowerCase(Locale.ROOT), null);
            if (!ObjectUtils.isNotEmpty(languageInfo)) {
                continue;
            }
            // 当前语言的开关是开启的情况，才显示提示
            if (!languageInfo.isEnabled()) {
                continue;
            }
            // 如果code-mate开关为开，展示当前打开文件对应语言开关
            if (CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance()
                    .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt"))) {
                // code-mate开关关闭时不展示语言开关
                break;
            }
            // 展示语言的开关
            languageItem = new JMenuItem(
                    I18nBundle.message("settings.code.language.description", languageName),
                    languageInfo.isOpen() ? RIGHT_ICON_SVG : ERROR_ICON_SVG);
            // languageInfo is the value held in the language map, so changing it and serializing
            // the whole map stores the new state together with every other language in one write.
            languageItem.addActionListener(event -> {
                if (languageInfo.isOpen()) {
                    // 如果当前为本地缓存的数据为开启状态，则关闭
                    languageInfo.setStatusByCheckStatus(false);
                    // 本地数据存储
                    PropertiesComponent.getInstance()
                            .setValue(instance.getStoreKey(), JSONObject.toJSONString(language));
                    // Turning a language off persists the change first, then tells the user.
                    NotificationUtil.info(project,
                            PluginInfoUtils.getPluginName() ,I18nBundle.message("language.switch.close.tip", languageName),
                            null
                    );
                } else {
                    // Turning a language on follows the same order: update the entry, store the
                    // map, then notify.
                    languageInfo.setStatusByCheckStatus(true);
                    // 本地数据存储
                    PropertiesComponent.getInstance()
                            .setValue(instance.getStoreKey(), JSONObject.toJSONString(language));
                    NotificationUtil.info(project,
                            PluginInfoUtils.getPluginName(),
                            I18nBundle.message("language.switch.open.tip", languageName),
                            null
                    );
                }
                // 刷新instance树
                instance.updateTreeNode();
                // 刷新右下角的状态栏图标
                Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
                // Refreshes every open project's widget with this file's extension, whatever file
                // those projects have open.
                Arrays.stream(openProjects).forEach(project -> LoginStatusChangedHandler
                        .getWidget(project).ifPresent(statusWidget -> statusWidget.setStatus(extension))
                );
            });
            // Only the first enabled language gets an item; an extension mapped to two enabled
            // languages shows just the one the set yields first.
            break;
        }
        // languageItem is still null when every candidate was skipped or the prompt was disabled.
        if (Objects.isNull(languageItem)) {
            return;
        }
        popupMenu.add(languageItem);
    }
}
