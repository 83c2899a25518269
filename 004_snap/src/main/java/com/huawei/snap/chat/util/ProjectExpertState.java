package com.huawei.snap.chat.util;

import com.huawei.codeelf.common.util.Constants;
import com.intellij.openapi.project.Project;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于记录项目级别的专家信息
 *
 */
public class ProjectExpertState {
    private static final Logger log = LoggerFactory.getLogger(ProjectExpertState.class);

    private final Project project;

    /**
     * Static, so this one Properties object is used by every instance and every project. It is
     * cleared before each load.
     */
    private static final Properties settingpRoperties = new Properties();

    private static final String FILE_NAME = "metadata.properties";

    private final String settingFilePath;

    /**
     * constructor
     *
     * @param project current project
     */
    public ProjectExpertState(@NotNull Project project) {
        this.project = project;
        this.settingFilePath = getMasterTmpPath() + FILE_NAME;
    }

    /**
     * get instance
     *
     * @param project current project
     * @return ProjectExpertState
     */
    public static ProjectExpertState getInstance(@NotNull Project project) {
        // A new instance is created on every call. Only the static Properties object is kept
        // between calls.
        return new ProjectExpertState(project);
    }

    /**
     * Creates the parent directory if it is missing. The store rewrites the whole file with this
     * project's keys, reloaded from it first, and the new value. Failures are only logged.
     */
    public void setValue(String key, String content) {
        File file = new File(settingFilePath);
        File parentPath = file.getParentFile();
        if (!parentPath.exists()) {
            if (!parentPath.mkdirs()) {
                log.error("Failed to create directory:  path = {}", parentPath);
                return;
            }
        }
        // Emptied, then filled with this project's file (if any) by getValue, so no other
        // project's keys are written here.
        settingpRoperties.clear();
        getValue(key);
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            settingpRoperties.setProperty(key, content);
            settingpRoperties.store(out, null);
        } catch (FileNotFoundException exception) {
            log.error("FileNotFoundException: message = {}, error = {}", exception.getMessage(), exception);
        } catch (IOException exception) {
            log.error("IOException: message = {}, error = {}", exception.getMessage(), exception);
        }
    }

    /**
     * Returns null for a null key, a missing file or a read error. Otherwise the file is loaded
     * before the lookup.
     */
    public String getValue(String key) {
        if (key == null) {
            return null;
        }
        File file = new File(settingFilePath);
        if (!file.exists()) {
            log.info("File not found. path = {}", settingFilePath);
            return null;
        }
        try (InputStream bis = new BufferedInputStream(new FileInputStream(file));
             Reader reader = new InputStreamReader(bis, StandardCharsets.UTF_8)) {
            settingpRoperties.clear();
            settingpRoperties.load(reader);
            return settingpRoperties.getProperty(key);
        } catch (FileNotFoundException exception) {
            log.error("FileNotFoundException: message = {}, error = {}", exception.getMessage(), exception);
        } catch (IOException exception) {
            log.error("IOException: message = {}, error = {}", exception.getMessage(), exception);
        }
        return null;
    }

    /**
     * 获取数据存储路径
     *
     * @return 专家文件存放路径
     */
    public final String getMasterTmpPath() {
        // Throws when the project has no base path. The constructor calls this method, so
        // construction fails in that case.
        String basePath = project.getBasePath();
        if (basePath == null) {
            throw new IllegalStateException("Base path is null for project: " + project);
        } else {
            return basePath + getFolderPath();
        }
    }

    public final String getFolderPath() {
        // Uses the platform separator and ends with one, so FILE_NAME can be appended directly.
        return Constants.PROJECT_LEVEL_CACHE_PATH + "complex_code_task" + File.separator + "expertises"
                + File.separator;
    }
}
