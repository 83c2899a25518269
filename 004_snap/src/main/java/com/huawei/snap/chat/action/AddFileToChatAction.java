/*
 * Project-view context action that sends a file reference into the chat. update runs first and
 * shows the action only in the ProjectViewPopup place, and only for a non-picture file that
 * isSupport accepts. It stores the project and virtual file in fields that actionPerformed and
 * addFileToChat read later, so those calls act on whatever the last update saw. actionPerformed
 * loads the file's document under a read action and checks its size against a limit chosen by the
 * current agent. Within the limit, addFileToChat posts a CONTEXT_ADD_FILE_TO_CHAT message, and
 * subclasses override isSupport and isFolder to reuse this flow.
 */
package com.huawei.snap.chat.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.util.CalculationTokenUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class AddFileToChatAction extends MyAnAction {
    /**
     * Set by update and read by actionPerformed and addFileToChat on the same instance, with no
     * null check in those later calls.
     */
    VirtualFile virtualFile;
    Project project;

    AddFileToChatAction() {
        super(I18nBundle.message("add.file.to.chat"));
    }

    AddFileToChatAction(String actionText) {
        super(actionText);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        if (!"ProjectViewPopup".equals(e.getPlace())) {
            e.getPresentation().setEnabledAndVisible(false);
            return;
        }

        project = e.getProject();
        if (project == null) {
            e.getPresentation().setEnabledAndVisible(false);
            return;
        }

        virtualFile = e.getDataContext().getData(CommonDataKeys.VIRTUAL_FILE);
        // Picture files are hidden even though isSupport alone would accept any non-directory
        // file.
        if (virtualFile == null || FileUtil.isSupportPictureType(virtualFile)) {
            e.getPresentation().setEnabledAndVisible(false);
            return;
        }

        e.getPresentation().setEnabledAndVisible(isSupport(virtualFile));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
        String currentAgentId = ChatMessageManager.getInstance(project).getCurrentAgentId();
        int maxContentFileSize = ChatMessageManager.getInstance(project).getMaxContentFileSize();
        // A file that yields no document gets the same token-limit warning that the default agent
        // shows for oversized text.
        if (document == null) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("select.text.token.limit"), null);
            return;
        }

        boolean isAgent = AgentUtil.isDefaultAgent(currentAgentId);
        // For the default agent, the token count of the text is compared with the truncate length.
        // Otherwise the raw character count is compared with maxContentFileSize, so with a limit
        // of 4000 a 5000-character file is refused.
        long maxCharacterLimit = isAgent ? ChatMessageManager.getInstance(project).getMaxTruncateLength() : maxContentFileSize;
        boolean isLessThanMaxToken = isAgent ? CalculationTokenUtil.calculationTokens(document.getText()) <= maxCharacterLimit : document.getTextLength() <= maxCharacterLimit;

        if (isLessThanMaxToken) {
            addFileToChat();
            return;
        }

        // Over the limit, the default agent gets the generic token warning, while other agents get
        // a message that names maxContentFileSize.
        if (isAgent) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("select.text.token.limit"), null);
            return;
        }

        NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("add.file.to.chat.reach.limit",
                        maxContentFileSize),
                null);
    }

    boolean isSupport(VirtualFile virtualFile) {
        return virtualFile != null && !virtualFile.isDirectory();
    }

    boolean isFolder() {
        return false;
    }

    void addFileToChat() {
        JSONObject result = new JSONObject();
        result.put("filePath", FileUtil.getRelativeFilePath(virtualFile, project));
        result.put("isFolder", isFolder());
        result.put("absolutePath", virtualFile.getUrl());
        // The length stays -1 for folders and for files without a document, so the receiver can
        // tell these apart from real lengths.
        int fileLength = -1;
        Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
        // isFolder is checked first so folders never report a length, even though the document is
        // still looked up.
        if (!isFolder() && document != null) {
            fileLength = document.getTextLength();
        }
        result.put("fileLength", fileLength);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.CONTEXT_ADD_FILE_TO_CHAT.getType());
        jsonObject.put("value", result);

        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
    }
}
