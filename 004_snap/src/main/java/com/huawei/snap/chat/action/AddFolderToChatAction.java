/*
 * Folder variant of the add-file action. isSupport accepts only directories with a non-blank
 * project-relative path, so an empty relative path hides the action. isFolder makes addFileToChat
 * flag the entry as a folder and send length -1. actionPerformed skips the document load and size
 * checks and posts directly.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.FileUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.vfs.VirtualFile;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AddFolderToChatAction extends AddFileToChatAction {
    AddFolderToChatAction() {
        super(I18nBundle.message("add.folder.to.chat"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        addFileToChat();
    }

    @Override
    boolean isSupport(VirtualFile virtualFile) {
        return virtualFile != null && virtualFile.isDirectory()
            && StringUtils.isNotBlank(FileUtil.getRelativeFilePath(virtualFile, project));
    }

    @Override
    boolean isFolder() {
        return true;
    }
}
