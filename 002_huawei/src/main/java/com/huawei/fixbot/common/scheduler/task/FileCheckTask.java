/*
 * Holds one file to be checked: its URI, a snapshot of its content taken when the task is built,
 * an optional version, and a stop flag that the code running the task can poll. Two tasks are
 * equal when their URI and version match, so a difference in content alone does not tell tasks
 * apart in sets or maps.
 */
package com.huawei.fixbot.common.scheduler.task;

import com.huawei.fixbot.common.utils.FileUtil;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

public class FileCheckTask {
    @Nonnull
    private final String fileUri;
    private final String latestContent;
    private final Integer version;
    /**
     * getIsStopped returns this same object, so a runner polling it sees a later stop() call made
     * from another thread.
     */
    private final AtomicBoolean isStopped;

    public FileCheckTask(@Nonnull String fileUri, @Nonnull String latestContent, Integer version) {
        this.fileUri = fileUri;
        this.latestContent = latestContent;
        this.version = version;
        this.isStopped = new AtomicBoolean(false);
    }

    public FileCheckTask(@Nonnull String fileUri, @Nonnull String latestContent) {
        this(fileUri, latestContent, null);
    }

    /**
     * Reads the file's current content through FileUtil.getUriFileContent, so an unreadable URI
     * throws IOException here. The version stays null.
     */
    public FileCheckTask(@Nonnull String fileUri) throws IOException {
        this(fileUri, FileUtil.getUriFileContent(fileUri));
    }

    @Nonnull
    public String getFileUri() {
        return this.fileUri;
    }

    public String getLatestContent() {
        return this.latestContent;
    }

    public Integer getVersion() {
        return this.version;
    }

    public AtomicBoolean getIsStopped() {
        return this.isStopped;
    }

    public void stop() {
        isStopped.set(true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileCheckTask that = (FileCheckTask)o;
        // latestContent is not compared, so two tasks for the same URI with null versions are
        // equal even when one of them holds older content.
        return this.fileUri.equals(that.fileUri) && Objects.equals(this.version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileUri, version);
    }

    @Override
    public String toString() {
        return "FileCheckTask{fileUri='" + fileUri + "',\n version=" + version + "}";
    }
}
