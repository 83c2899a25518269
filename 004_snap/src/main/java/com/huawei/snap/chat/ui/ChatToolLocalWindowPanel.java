/*
 * Builds a chat tool-window panel that hosts a JCEF browser page, or only a plain message when
 * JCEF is unavailable, and feeds editor selections and plugin messages into the chat. The
 * constructor first shows a loading view with recovery links, and showChatPanel later swaps it for
 * the browser component unless the out-of-process restriction applies. Editor selection changes
 * are debounced on a Swing-thread alarm before goToPopupUi decides whether to show or close the
 * selection popup. Message-bus subscriptions forward incoming plugin and extension messages to
 * ChatMessageManager, and a static project set limits them to one registration per open project.
 */
package com.huawei.snap.chat.ui;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.prompt.PromptProviderListener;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.codemate.localcore.extension.ExtensionListener;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.jcefseries.browser.local.CefLocalBrowserPanel;
import com.huawei.snap.chat.jcefseries.browser.local.URLConstants;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.CommonMessage;
import com.huawei.snap.chat.settings.configurable.GeneralConfigurable;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ToolWindowUtils;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.editor.event.SelectionEvent;
import com.intellij.openapi.editor.event.SelectionListener;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.ui.AnimatedIcon;
import com.intellij.ui.JBColor;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.util.Alarm;
import com.intellij.util.net.HttpProxyConfigurable;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serial;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ChatToolLocalWindowPanel
 *
 */
public class ChatToolLocalWindowPanel extends SimpleToolWindowPanel implements Disposable, DumbAware {
    private static final Logger log = LoggerFactory.getLogger(ChatToolLocalWindowPanel.class);

    @Serial
    private static final long serialVersionUID = 8411158307295383898L;

    /**
     * PropertiesComponent key whose stored value, compared with the disable switch value, decides
     * whether selection changes are passed on to the popup logic.
     */
    private static final String ADD_TO_CHAT_OVERLAY_SWITCH
            = "com.huawei.code.spirit.ui.settings.SettingsPanel.addToChatOverlaySwitch";

    /**
     * Help page opened by the not-supported label on internal builds; if it fails to parse as a
     * URI, the click only logs a warning.
     */
    private static final String JCEF_NOT_SUPPORT_HELP_URL = "https://docs.example/help/?locale=zh_CN&appId"
            + "=APP_ID_PLACEHOLDER&sourceURL=https%3A%2F%2Fportal.example%2Fmaasweb%2Fhome%3FprojectId"
            + "%3DPROJECT_ID_PLACEHOLDER&";

    /**
     * Owning project; selection events from editors of any other project are dropped by comparing
     * against it.
     */
    private Project myProject;

    /**
     * Root content: either the not-supported label, or the loading view and the browser component.
     */
    private final JPanel contentPanel;

    /**
     * Static and shared by every panel: the projects whose message-bus subscriptions are already
     * registered; an entry is removed when its project is disposed.
     */
    private static final Set<Project> projectSet = new HashSet<>();

    /**
     * Debounce timer on the Swing thread; each selection change cancels pending requests, so only
     * the last change reaches goToPopupUi. It is disposed in dispose.
     */
    private final Alarm mySelectionAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);

    /**
     * Stays null when JCEF is unsupported, because the constructor returns before initPanel;
     * dispose checks for that.
     */
    private CefLocalBrowserPanel cefBrowserPanel;

    private JPanel loadingPanel;

    /**
     * Debounce delay in milliseconds: three selection changes 100 ms apart lead to a single popup
     * check 300 ms after the last one.
     */
    private static final int DELAY_MILLIS = 300;

    /**
     * ChatToolLocalWindowPanel init
     *
     * @param project project
     */
    public ChatToolLocalWindowPanel(@NotNull Project project) {
        super(true, true);
        myProject = project;

        contentPanel = new JPanel();
        // Check if JCEF is supported
        if (!JBCefApp.isSupported()) {
            // Internal builds get a clickable label that opens the help page; other builds get a
            // plain centred message.
            if (VersionUtil.isInternal()) {
                JLabel notSupportLabel = new JLabel(I18nBundle.message("jcef.not.support.internal.msg"), SwingConstants.CENTER);
                notSupportLabel.setForeground(JBColor.BLUE);
                // Click and jump to the help document
                notSupportLabel.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        try {
                            BrowserUtil.browse(new URI(JCEF_NOT_SUPPORT_HELP_URL));
                        } catch (URISyntaxException ex) {
                            log.warn("Open help document failed, {}", ex.getMessage());
                        }
                    }
                });
                contentPanel.add(notSupportLabel);
            } else {
                contentPanel.add(new JLabel(I18nBundle.message("jcef.not.support.msg"), SwingConstants.CENTER));
            }
            // Returning here leaves the browser, loading view and listeners unset, so this panel
            // neither shows selection popups nor forwards messages.
            setContent(contentPanel);
            return;
        }

        // Border line widths are 1 px top, 3 px left, 1 px bottom and 1 px right.
        contentPanel.setBorder(JBUI.Borders.customLine(JBColor.border(), 1, 3, 1, 1));
        contentPanel.setLayout(new BorderLayout());

        // The loading view is built before the browser so that showChatPanel can later remove it
        // from contentPanel.
        initLoadingPanel(project);
        contentPanel.add(loadingPanel, BorderLayout.CENTER);

        initPanel();
        setContent(contentPanel);

        // Listeners are attached only on the JCEF path, after the content is in place.
        addListener();
    }

    /**
     * Creates the browser panel on the home page URL. When the Swing loading view is not used, the
     * browser component is added at once without a constraint, which puts it in the BorderLayout
     * centre, the same region as the loading view; otherwise showChatPanel adds it later.
     */
    final void initPanel() {
        // Initialize the browser control and URL
        cefBrowserPanel = new CefLocalBrowserPanel(myProject, URLConstants.HOME_PAGE);

        if (!ChatMessageUtil.useLoadingBySwing()) {
            contentPanel.add(cefBrowserPanel.getJbCefBrowser().getComponent());
        }
    }

    /**
     * Builds the loading view: an animated label above a message panel chosen by
     * restrictByOutOfProcessEnabled, with glue on both sides to keep it vertically centred and a
     * 20 px strut above the label.
     */
    private void initLoadingPanel(@NotNull Project project) {
        loadingPanel = new JPanel();
        loadingPanel.setLayout(new BoxLayout(loadingPanel, BoxLayout.Y_AXIS));

        JLabel loadingLabel = new JLabel(I18nBundle.message("jcef.loading.msg"), new AnimatedIcon.Default(),
                SwingConstants.CENTER);
        loadingLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        JPanel jcefMsgPanel;
        if (restrictByOutOfProcessEnabled()) {
            jcefMsgPanel = initJcefMsgPanelForOutOfProcess(project);
        } else {
            jcefMsgPanel = initJcefMsgPanel(project);
        }

        Box verticalBox = Box.createVerticalBox();
        verticalBox.add(Box.createVerticalGlue());
        verticalBox.add(Box.createVerticalStrut(20));
        verticalBox.add(loadingLabel);
        verticalBox.add(jcefMsgPanel);
        verticalBox.add(Box.createVerticalGlue());

        loadingPanel.add(verticalBox);

        contentPanel.add(loadingPanel, BorderLayout.CENTER);
    }

    /**
     * Message for the out-of-process restriction: clicking the button label turns the persisted
     * out-of-process switch off and posts a notification whose action restarts the application,
     * where the new setting is read.
     */
    private static JPanel initJcefMsgPanelForOutOfProcess(@NotNull Project project) {
        JPanel jcefMesPanel = new JPanel();
        jcefMesPanel.add(new JLabel(I18nBundle.message("jcef.loading.error.high.version.msg")));
        JLabel buttonLabel = new JLabel(I18nBundle.message("jcef.loading.error.high.version.button", 0));
        addMouseListenerToLabel(buttonLabel, (it) -> {
            CodeElfPersistentState.getInstance().setOutOfProcessSwitch(false);
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(), I18nBundle.message("jcef.registry.change.info.restart"),
                new NotificationAction(I18nBundle.message("notify.restart.title")) {

                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                        ApplicationManager.getApplication().restart();
                    }
                });
        });
        jcefMesPanel.add(buttonLabel);
        return jcefMesPanel;
    }

    @NotNull
    private static JPanel initJcefMsgPanel(@NotNull Project project) {
        JPanel jcefMesPanel = new JPanel();
        // Empty border of 20 px top, left and right, and 0 px bottom; the flow layouts use zero
        // gaps so the label fragments read as one sentence.
        jcefMesPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 20));
        jcefMesPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        // jcef refresh panel
        JPanel refreshPanel = new JPanel();
        refreshPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        JLabel frontPartLabel = new JLabel(I18nBundle.message("jcef.loading.error.front.part.msg"), SwingConstants.CENTER);
        JLabel refreshLabel = new JLabel(I18nBundle.message("jcef.loading.error.refresh.msg"), SwingConstants.CENTER);
        addMouseListenerToLabel(refreshLabel, (it) -> {
            UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(project));
        });

        refreshPanel.add(frontPartLabel);
        refreshPanel.add(refreshLabel);
        jcefMesPanel.add(refreshPanel);

        // Links to the proxy, sandbox and GPU settings
        JPanel settingsPanel = new JPanel();
        settingsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        JLabel modifyMsgLabel = new JLabel(I18nBundle.message("jcef.loading.error.or.modify.msg"), SwingConstants.CENTER);
        settingsPanel.add(modifyMsgLabel);
        JLabel proxyMsgLabel = new JLabel(I18nBundle.message("jcef.loading.error.proxy.msg"), SwingConstants.CENTER);
        settingsPanel.add(proxyMsgLabel);
        settingsPanel.add(new JLabel(I18nBundle.message("jcef.loading.error.comma.msg"), SwingConstants.CENTER));
        addListenerToOpenSetting(project, proxyMsgLabel, HttpProxyConfigurable.class);

        JLabel sandboxMsgLabel = new JLabel(I18nBundle.message("jcef.loading.error.sandbox.msg"), SwingConstants.CENTER);
        settingsPanel.add(sandboxMsgLabel);
        settingsPanel.add(new JLabel(I18nBundle.message("jcef.loading.error.or.msg"), SwingConstants.CENTER));
        addListenerToOpenSetting(project, sandboxMsgLabel, GeneralConfigurable.class);

        JLabel gpuMsgLabel = new JLabel(I18nBundle.message("jcef.loading.error.GPU.msg"), SwingConstants.CENTER);
        settingsPanel.add(gpuMsgLabel);
        settingsPanel.add(new JLabel(I18nBundle.message("jcef.loading.error.resolve.msg"), SwingConstants.CENTER));
        addListenerToOpenSetting(project, gpuMsgLabel, GeneralConfigurable.class);

        jcefMesPanel.add(settingsPanel);
        return jcefMesPanel;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addListenerToOpenSetting(@NotNull Project project, JLabel label, Class configurableClass) {
        addMouseListenerToLabel(label,
            (e) -> UIUtil.invokeLaterIfNeeded(() -> ShowSettingsUtil.getInstance().showSettingsDialog(project, configurableClass)));
    }

    /**
     * Makes a label act as a link: blue text, a hand cursor while hovered, the default cursor on
     * exit, and the callback run on each click.
     */
    private static void addMouseListenerToLabel(JLabel label, Consumer<MouseEvent> onMouseClicked) {
        label.setForeground(JBColor.BLUE);
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                onMouseClicked.accept(e);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });
    }

    /**
     * True only when the major version is 251, 252 or 253 and the persisted out-of-process switch
     * is on; for 243 it returns false without reading the switch.
     */
    private static boolean restrictByOutOfProcessEnabled() {
        int majorIntelliJIDEAVersion = PluginInfoUtils.getMajorIntelliJIDEAVersion();
        if (majorIntelliJIDEAVersion != 251 && majorIntelliJIDEAVersion != 252 && majorIntelliJIDEAVersion != 253) {
            return false;
        }
        return CodeElfPersistentState.getInstance().getOutOfProcessSwitch();
    }

    /**
     * Swaps the loading view for the browser component, unless the out-of-process restriction
     * holds, in which case the loading view and its restart link stay. It relies on the JCEF path,
     * since cefBrowserPanel and loadingPanel are set only there; updateUI is called after the swap
     * so the change is displayed.
     */
    public void showChatPanel() {
        if (restrictByOutOfProcessEnabled()) {
            return;
        }
        contentPanel.remove(loadingPanel);
        contentPanel.add(cefBrowserPanel.getJbCefBrowser().getComponent());
        contentPanel.updateUI();
    }

    /**
     * Runs after the debounce delay. Selections outside real file editors, in invalid projects or
     * in another project's editor are ignored. No selected text closes the popup; a selection
     * flagged as coming from formatting clears the flag once and shows nothing; any other
     * selection shows the popup.
     */
    private void goToPopupUi(SelectionEvent event) {
        final Editor editor = event.getEditor();
        if (!EditorUtil.isRealFileEditor(editor)) {
            return;
        }
        Project project = editor.getProject();
        if (ProjectUtils.isInvalidProject(project)) {
            return;
        }
        if (project != myProject) {
            return;
        }

        TextDetail txtDetail = SelectUtil.getSelectedTextDetail(editor);
        if (txtDetail == null) {
            PopupUiManager.getInstance(project).closeEditorPopupUi();
            return;
        }
        PopupUiManager popupUiManager = PopupUiManager.getInstance(project);
        boolean isFromFormatSelection = popupUiManager.isFromFormatSelection();
        if (isFromFormatSelection) {
            popupUiManager.setFromFormatSelection(false);
            return;
        }
        popupUiManager.show(editor, txtDetail);
    }

    private void addListener() {
        final EditorEventMulticaster eventMulticaster = EditorFactory.getInstance().getEventMulticaster();
        // The listener is registered per panel with this panel as its parent disposable, so
        // disposing the panel removes it.
        eventMulticaster.addSelectionListener(new SelectionListener() {
            @Override
            public void selectionChanged(@NotNull SelectionEvent event) {
                // Checks run only while the stored overlay switch value equals the disable value;
                // cancelling before adding keeps at most one pending request.
                if (CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance().getValue(ADD_TO_CHAT_OVERLAY_SWITCH))) {
                    mySelectionAlarm.cancelAllRequests();
                    mySelectionAlarm.addRequest(() -> goToPopupUi(event), DELAY_MILLIS);
                }
            }
        }, this);

        // The message bus subscriptions are registered only once per project
        if (projectSet.contains(myProject)) {
            return;
        }

        // The project is recorded before subscribing, and the Disposer hook removes it when the
        // project is disposed, so a reopened project subscribes again.
        projectSet.add(myProject);
        // Final local copy, so the removal lambda refers to exactly the project that was added.
        final Project subscribedProject = myProject;
        Disposer.register(subscribedProject, () -> projectSet.remove(subscribedProject));
        // Each prompt message is wrapped in a widget transmission CommonMessage, serialized with
        // fastjson and sent to this panel's project chat. The connection has no parent disposable,
        // so it lives as long as the project's message bus.
        myProject.getMessageBus().connect().subscribe(PromptProviderListener.TOPIC_PLUGIN_TO_WIDGET, new PromptProviderListener() {
            @Override
            public void onMessageFromPlugin(String pluginId, String message) {
                log.info("Prompt Service - receive message" + " from: " + pluginId + ", message=" + message);

                CommonMessage commonMessage = new CommonMessage();
                commonMessage.setType(ChatMessageGetType.WIDGET_TRANSMISSION_MESSAGE.getType());
                commonMessage.setValue(message);

                ChatMessageManager.getInstance(myProject).sendChatMessage(JSONObject.toJSONString(commonMessage), false, false);
            }
        });

        // Subscribe to the messages pushed by the extension service
        myProject.getMessageBus().connect().subscribe(ExtensionListener.TOPIC_PLUGIN_TO_WIDGET, new ExtensionListener() {
            @Override
            public void onMessageFromPlugin(String extensionId, String message) {
                log.info("[ExtensionService] Receive message from: " + extensionId + " with context: " + message);
                CommonMessage commonMessage = new CommonMessage();
                commonMessage.setType(ChatMessageGetType.WIDGET_TRANSMISSION_MESSAGE.getType());
                commonMessage.setValue(message);
                ChatMessageManager.getInstance(myProject).sendChatMessage(JSONObject.toJSONString(commonMessage), false, false);
            }
        });

        // Same forwarding through the three-argument callback, which sends to the chat of the
        // project carried with the message rather than myProject.
        myProject.getMessageBus().connect().subscribe(PromptProviderListener.TOPIC_PLUGIN_TO_WIDGET, new PromptProviderListener() {
            @Override
            public void onMessageFromPlugin(String pluginId, String message, Project project) {
                log.info("Prompt Service - receive message" + " from: " + pluginId + ", message=" + message);

                CommonMessage commonMessage = new CommonMessage();
                commonMessage.setType(ChatMessageGetType.WIDGET_TRANSMISSION_MESSAGE.getType());
                commonMessage.setValue(message);

                ChatMessageManager.getInstance(project).sendChatMessage(JSONObject.toJSONString(commonMessage), false, false);
            }
        });
    }

    /**
     * Releases the selection alarm and, if it was created, the browser panel. The selection
     * listener goes with this disposable, while the message-bus subscriptions stay until the
     * project's bus is disposed.
     */
    @Override
    public void dispose() {
        log.info("[Snap ChatToolWebWindowPanel] [dispose] JCEF dispose.");
        Disposer.dispose(mySelectionAlarm);
        if (cefBrowserPanel != null) {
            cefBrowserPanel.dispose();
        }
    }
}
