package com.huawei.snap.chat.util;

import com.huawei.codeelf.common.util.Constants;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * user config
 *
 */
public class UserConfig {
    private static final Logger log = LoggerFactory.getLogger(UserConfig.class);

    @NotNull
    private static String readFileContent(String... filePaths) {
        try {
            File file = org.apache.commons.io.FileUtils.getFile(filePaths);
            if (!file.exists()) {
                log.info("File not exist {}", Arrays.toString(filePaths));
                return "";
            }
            return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            log.warn("Failed to read file {}", filePaths, exception);
        }
        return "";
    }
    public static void getConfig(Project project, Map<String, Object> metaInfo) {
        String projectPath = project.getBasePath();
        // Each file in the "rules/" folder under the project-level cache path becomes one entry.
        List<File> fillsByDir = FileUtils.getFillsByDir(projectPath + Constants.PROJECT_LEVEL_CACHE_PATH + "rules/");
        for (File file : fillsByDir) {
            // The key is the file name up to its first dot ("style.md" → "style", "a.b.txt" →
            // "a"). A name with no dot is used whole, and files with the same key
            // overwrite earlier ones.
            int dotIndex = file.getName().indexOf(".");
            String key = dotIndex < 0 ? file.getName() : file.getName().substring(0, dotIndex);
            metaInfo.put(key, readFileContent(file.getPath()));
        }
    }
}
