package com.huawei.utcore.go.agent.util;

import com.huawei.utcore.common.utils.FileUtils;
import com.intellij.openapi.project.Project;

import java.io.File;

/**
 * Data handling of the Go unit-test agent.
 */
public final class DataPreprocessUtils {
    private DataPreprocessUtils() {
    }

    /**
     * Writes the whole generated test file; a relative path is taken from the project folder.
     */
    public static void writeUtToFile(Project project, String path, String content) {
        File file = new File(path);
        if (!file.isAbsolute() && project.getBasePath() != null) {
            file = new File(project.getBasePath(), path);
        }
        if (FileUtils.writeFile(file, content)) {
            FileUtils.forceSyncRefresh(FileUtils.getVirtualFile(file, true));
        }
    }
}
