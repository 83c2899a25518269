package com.huawei.utcore.java.plugin.utils;

import com.huawei.utcore.common.utils.I18nUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import java.io.File;
import java.util.Optional;

/**
 * Saving generated test files of the Java path.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Writes the content to the path; an existing file is overwritten only when the user agrees.
     * Returns the path written, or empty when nothing was written.
     */
    public static Optional<String> writeWithConfirm(String content, String path, Project project) {
        if (content == null || path == null || path.isEmpty()) {
            return Optional.empty();
        }
        File file = new File(path);
        if (file.exists()) {
            int answer = Messages.showYesNoDialog(I18nUtil.message("ut.file.overwrite.confirm", path),
                    I18nUtil.message("ut.dialog.title"), I18nUtil.message("ut.file.overwrite.yes"),
                    I18nUtil.message("ut.file.overwrite.no"), null);
            if (answer != Messages.YES) {
                return Optional.empty();
            }
        }
        if (!com.huawei.utcore.common.utils.FileUtils.writeFile(file, content)) {
            return Optional.empty();
        }
        com.huawei.utcore.common.utils.FileUtils.forceSyncRefresh(
                com.huawei.utcore.common.utils.FileUtils.getVirtualFile(file, true));
        return Optional.of(file.getPath());
    }
}
