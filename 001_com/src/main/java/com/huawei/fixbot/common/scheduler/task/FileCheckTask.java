/*
 * Carries one file's URI, a snapshot of its text, an optional version and a check level as a
 * scheduler task. Two kinds of sameness exist side by side. taskEquals matches any two file tasks
 * on the same URI, while equals and hashCode also weigh version and check level. Neither looks at
 * the content. The one-argument constructor reads the file when the task is built, so it can throw
 * IOException.
 */
package com.huawei.fixbot.common.scheduler.task;

import com.huawei.fixbot.common.entity.CheckLevel;
import com.huawei.fixbot.common.utils.FileUtil;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;

public class FileCheckTask extends AbstractTask {
    @Nonnull
    private final String fileUri;

    private final String latestContent;

    private final Integer version;

    private final CheckLevel checkLevel;

    /**
     * Defaults the check level to ALL.
     */
    public FileCheckTask(@Nonnull String fileUri, @Nonnull String latestContent, Integer version) {
        this(fileUri, latestContent, version, CheckLevel.ALL);
    }

    public FileCheckTask(@Nonnull String fileUri, @Nonnull String latestContent, Integer version,
                         CheckLevel checkLevel) {
        this.fileUri = fileUri;
        this.latestContent = latestContent;
        this.version = version;
        this.checkLevel = checkLevel;
    }

    /**
     * Leaves the version null, which equals treats as a value of its own.
     */
    public FileCheckTask(@Nonnull String fileUri, @Nonnull String latestContent) {
        this(fileUri, latestContent, null);
    }

    /**
     * Snapshots the file's current text through FileUtil.getUriFileContent, decoded with the
     * charset detected for it.
     */
    public FileCheckTask(@Nonnull String fileUri) throws IOException {
        this(fileUri, FileUtil.getUriFileContent(fileUri));
    }

    @Nonnull
    public String getFileUri() {
        return fileUri;
    }

    public String getLatestContent() {
        return latestContent;
    }

    public Integer getVersion() {
        return version;
    }

    @Override
    public boolean taskEquals(AbstractTask task) {
        if (!(task instanceof FileCheckTask)) {
            return false;
        }
        FileCheckTask f = (FileCheckTask) task;
        return this.getFileUri().equals(f.getFileUri());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FileCheckTask that = (FileCheckTask) o;
        return fileUri.equals(that.fileUri) && Objects.equals(version, that.version) && Objects.equals(checkLevel,
                that.checkLevel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileUri, version, checkLevel);
    }

    @Override
    public String toString() {
        // Omits the content and the check level, so two unequal tasks can print the same text.
        return "FileCheckTask{" + "fileUri=\'" + fileUri + "\',\n version=" + version + '}';
    }

    public CheckLevel getCheckLevel() {
        return checkLevel;
    }
}
