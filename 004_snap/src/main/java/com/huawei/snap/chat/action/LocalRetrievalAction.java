/*
 * Chat-menu action that adds the file from the current action context to the project's local code
 * search index. Each time the platform refreshes the action, update disables it while a chat
 * exchange is running and shows it only when the stored local-retrieval setting equals the enable
 * switch value. When the action runs, actionPerformed looks up the local code search service for
 * the event's project and passes it the file path. Both methods read from the application-wide
 * properties store and the per-project chat manager, and neither keeps state of its own.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codemate.codecore.preprocessing.localcodesearch.LocalCodeSearchServiceV2;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * 类 LocalRetrievalAction
 *
 */
public class LocalRetrievalAction extends ChatBaseAction {
    /**
     * Key in the application-wide PropertiesComponent that holds the local project retrieval
     * switch; update compares its value with CommonSwitchEnum.enable.value.
     */
    public static final String LOCAL_PROJECT_RETRIEVAL = "com.huawei.code.spirit.ui.settings.SettingsPanel.localProjectRetrieval";

    /**
     * LocalRetrievalAction
     */
    public LocalRetrievalAction() {
        super(I18nBundle.message("local.retrieval"));
    }

    /**
     * update
     *
     * @param e e
     */
    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        // Without a project there is no chat manager to check, so the presentation, including
        // visibility, stays as it was.
        if (project == null) {
            return;
        }
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        // Disables only while a chat exchange has started and not finished, and enables it
        // again at other times.
        if (chatMessageManager.isInit() && !chatMessageManager.isDone()) {
            e.getPresentation().setEnabled(false);
        } else {
            e.getPresentation().setEnabled(true);
        }
        String value = PropertiesComponent.getInstance().getValue(LOCAL_PROJECT_RETRIEVAL);
        // Calling equals on the constant side means an unset key, where getValue returns null,
        // hides the action instead of throwing.
        boolean isLocalCodeSnippetSearchEnabled = CommonSwitchEnum.enable.value.equals(value);
        if (!isLocalCodeSnippetSearchEnabled) {
            e.getPresentation().setVisible(false);
        } else {
            e.getPresentation().setVisible(true);
        }
    }

    /**
     * actionPerformed
     *
     * @param event AnActionEvent
     */
    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        VirtualFile virtualFile = event.getData(CommonDataKeys.VIRTUAL_FILE);
        // With no file in the event context there is no path to index, so nothing happens.
        if (virtualFile == null) {
            return;
        }
        LocalCodeSearchServiceV2 service = LocalCodeSearchServiceV2.getInstance(project);
        // If no service instance is available, indexing is skipped without any message.
        if (Objects.nonNull(service)) {
            service.addLocalCodeSearchIndex(project, virtualFile.getPath());
        }
    }
}
