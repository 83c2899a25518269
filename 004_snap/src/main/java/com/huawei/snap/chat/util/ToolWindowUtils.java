/*
 * Builds and rebuilds the chat tool window's tabs, and adds or removes an optional JDK Upgrade
 * tab. setChatContent puts the refresh title action and the first chat panel in place on the UI
 * thread, and binds F5 to a refresh. A refresh rebuilds the chat panel when the project's
 * ChatMessageManager reports done, and otherwise only resets the manager. The JDK Upgrade tab is
 * guarded by a flag kept on ChatMessageManager and needs policy support. Its panel is loaded by
 * reflection, so if the class is absent the tab is skipped, and tabs are found again by their
 * display name.
 */
package com.huawei.snap.chat.util;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.action.ChatRefreshAction;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.chat.ui.ChatToolLocalWindowPanel;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Optional;

import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chat tool window
 *
 */

public class ToolWindowUtils {
    private static final Logger log = LoggerFactory.getLogger(ToolWindowUtils.class);
    public static final int TOOLWINDOW_COUNT = 2;
    private static final String JDK_UPGRADE_WINDOWS_DISPLAY_NAME = "JDK Upgrade";
    private static final String JETBRAIN_PRODUCT_NAME = "IDEA";
    
    /**
     * Set up the chat content of the tool window and register the F5 refresh shortcut
     *
     * @param project project
     * @param toolWindow toolWindow
     */
    public static void setChatContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        // The refresh button and the first panel are created later on the UI event thread, while
        // the F5 action below is registered straight away.
        ApplicationManager.getApplication().invokeLater(() -> {
            addChatRefreshBut(toolWindow);
            setChatToolWindow(project, toolWindow);
        });
        // F5 is bound to the tool window's own component, so it only fires while focus is inside
        // that window.
        DumbAwareAction.create(event -> refreshChatToolWindow(project, toolWindow)).registerCustomShortcutSet(
            CustomShortcutSet.fromString("F5"), toolWindow.getComponent());
    }
    
    /**
     * Replaces the title bar actions with a list that holds only the refresh action.
     */
    private static void addChatRefreshBut(ToolWindow toolWindow) {
        ArrayList<AnAction> then = new ArrayList<>();
        then.add(new ChatRefreshAction(toolWindow));
        toolWindow.setTitleActions(then);
    }
    
    /**
     * Refresh the chat tool window of the project
     *
     * @param project project
     */
    public static void refreshChatToolWindow(@NotNull Project project) {
        // The window is looked up by its registered id, and nothing happens if the project has no
        // such window.
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("huawei.codespiritToolWindow");
        if (toolWindow != null) {
            refreshChatToolWindow(project, toolWindow);
        }
    }
    
    /**
     * Refresh the chat tool window of the project
     *
     * @param project    project
     * @param toolWindow toolWindow
     */
    public static void refreshChatToolWindow(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        // When the manager is done, the whole window is rebuilt: every tab is removed and
        // disposed, and a fresh chat panel is added. Otherwise only reset(true) is called and the
        // current panel stays.
        if (chatMessageManager.isDone()) {
            chatMessageManager.reset(false);
            // This removes every tab, including a JDK Upgrade tab if one is present.
            toolWindow.getContentManager().removeAllContents(true);
            setChatToolWindow(project, toolWindow);
        } else {
            chatMessageManager.reset(true);
        }
    }
    
    private static void setChatToolWindow(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        ChatToolLocalWindowPanel newChatToolWindowPanel = new ChatToolLocalWindowPanel(project);
        // The new panel is handed to the manager before it is shown, so later manager calls reach
        // the panel currently on screen.
        ChatMessageManager.getInstance(project).setChatToolWindowPanel(newChatToolWindowPanel);
        ContentFactory contentFactory = ApplicationManager.getApplication().getService(ContentFactory.class);
        Content content = contentFactory.createContent(newChatToolWindowPanel,
            I18nBundle.message("chat.ui.toolwindow.displayname"), false);
        // Index 0 keeps the chat tab first, ahead of a JDK Upgrade tab appended later, and the tab
        // is selected at once.
        toolWindow.getContentManager().addContent(content, 0);
        toolWindow.getContentManager().setSelectedContent(content);
        // Disposing the content also disposes the panel, for example when refresh calls
        // removeAllContents(true).
        content.setDisposer(newChatToolWindowPanel);
    }
    
    /**
     * add JDK Upgrade panel
     *
     * @param project project
     */
    public static synchronized void addJdkUpgradePanelToToolWindow(@NotNull Project project) {
        // The method only continues when the IDE's product name equals the constant; for any other
        // product it returns at once.
        if (!StringUtils.equals(ApplicationNamesInfo.getInstance().getProductName(), JETBRAIN_PRODUCT_NAME)) {
            return;
        }
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("huawei.codespiritToolWindow");
        // Returns early when the window is missing, the manager is not initialised yet, or the tab
        // was already added.
        if (toolWindow == null || !chatMessageManager.isInit() || chatMessageManager.isHasJdkUpgrade()) {
            return;
        }
        // The flag is set before the policy check and the panel load, so an unsupported or failed
        // attempt also marks it. Later calls then return early until
        // removeJdkUpgradePanelToToolWindow clears the flag.
        chatMessageManager.setHasJdkUpgrade(true);
        // A cached policy bundle is used if there is one; otherwise it is loaded for the project,
        // and an empty result ends the call.
        PolicyBundleResponse response = PolicyCenterService.getPolicyBundleResponse();
        if (response == null) {
            Optional<PolicyBundleResponse> optionalResponse = PolicyCenterService.initPolicyBundleData(project);
            if (optionalResponse.isEmpty()) {
                return;
            }
            response = optionalResponse.get();
        }
        if (PolicyCenterService.supportJdkUpgrade(response)) {
            // The panel is built on the calling thread and only adding the tab is deferred to the
            // UI thread; null means the reflective load failed.
            JPanel jdkUpgradePanel = createJdkUpgradeContentPanel(project);
            if (jdkUpgradePanel == null) {
                return;
            }
            ApplicationManager.getApplication().invokeLater(() -> {
                ContentFactory contentFactory = ApplicationManager.getApplication().getService(ContentFactory.class);
                Content jdkUpgradeContent = contentFactory.createContent(jdkUpgradePanel,
                        JDK_UPGRADE_WINDOWS_DISPLAY_NAME, false);
                // No index is given, so the tab is appended after the chat tab.
                toolWindow.getContentManager().addContent(jdkUpgradeContent);
            });
        }
    }
    
    /**
     * Loads the upgrade window class by name at runtime and calls its static getInstance(project,
     * portal URL, backend URL), then getPluginPageContent on that instance. Any of the four caught
     * reflection errors is logged at info level and gives null.
     */
    private static JPanel createJdkUpgradeContentPanel(Project project) {
        try {
            Class<?> winClass = Class.forName("com.huawei.java.upgrade.jcef.JDKUpgradeWindow");
            Method getInstM = winClass.getMethod("getInstance", Project.class, String.class, String.class);
            Object winInstance = getInstM.invoke(null, project, TsBotServiceUtil.getJdkUpgradePortalUrl(), TsBotServiceUtil.getJdkUpgradeBackendUrl());
            Method getContentM = winClass.getMethod("getPluginPageContent");
            return (JPanel) getContentM.invoke(winInstance);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException|
                 InvocationTargetException e) {
            log.info(" createJdkUpgradeContentPanel failed", e);
        }
        return null;
    }

    /**
     * remove JDK Upgrade panel
     *
     * @param project project
     */
     public static synchronized void removeJdkUpgradePanelToToolWindow(@NotNull Project project) {
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("huawei.codespiritToolWindow");
        if (toolWindow == null) {
            return;
        }
        ChatMessageManager.getInstance(project).setHasJdkUpgrade(false);
        ContentManager cm = toolWindow.getContentManager();
        // Every tab whose display name equals the constant is removed and disposed, so duplicates
        // go too; the flag is cleared even when no such tab existed.
        for (Content content : cm.getContents()) {
            if (JDK_UPGRADE_WINDOWS_DISPLAY_NAME.equals(content.getDisplayName())) {
                cm.removeContent(content, true);
            }
        }
    }

    /**
     * has JDK Upgrade panel
     *
     * @param toolWindow toolWindow
     * @return whether the tool window contains the JDK Upgrade content
     */
    public static boolean hasJDKUpgradePanel(ToolWindow toolWindow) {
        // Matches by display name only, so any tab with the same title counts.
        ContentManager cm = toolWindow.getContentManager();
        for (Content content : cm.getContents()) {
            if (JDK_UPGRADE_WINDOWS_DISPLAY_NAME.equals(content.getDisplayName())) {
                return true;
            }
        }
        return false;
    }
}
