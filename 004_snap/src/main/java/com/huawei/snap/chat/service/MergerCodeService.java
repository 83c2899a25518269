/*
 * Writes generated code into the project's files and reports the written paths back to the chat
 * page. mergingCode parses the message and accepts either a "files" array or one bare entry. It
 * passes each entry to write, which resolves the path against the project base and refuses any
 * path that normalizes to outside it. write then creates parent folders, overwrites the file as
 * UTF-8 and, later on the UI thread, refreshes and opens it in the editor. A bad entry clears the
 * success flag but the loop goes on, while an exception ends the loop and keeps the paths already
 * written in the reply.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 代码合并服务
 *
 * Writes the code the requirement-to-code agent generated into the project's files: each entry names a file
 * (relative to the project) and its new content. The result goes back to the page as {@code mergingCodeResult}.
 */
public final class MergerCodeService {
    private static final Logger log = LoggerFactory.getLogger(MergerCodeService.class);

    private MergerCodeService() {
    }

    /**
     * 执行合并
     *
     * @param project project
     * @param messageValue {"files": [{"filePath": ..., "code": ...}]} or one such entry
     */
    public static void mergingCode(@NotNull Project project, String messageValue) {
        // The reply is sent on every path, including after an exception, with the written paths
        // collected in merged.
        JSONObject result = new JSONObject();
        result.put("type", "mergingCodeResult");
        JSONArray merged = new JSONArray();
        boolean success = true;
        try {
            JSONObject value = JSON.parseObject(messageValue);
            // When "files" is missing or empty the whole message counts as one entry, so
            // {"filePath":"a.txt","code":"x"} works without wrapping.
            JSONArray files = value.containsKey("files") ? value.getJSONArray("files") : new JSONArray();
            if (files.isEmpty()) {
                files.add(value);
            }
            for (Object entry : files) {
                JSONObject file = (JSONObject) entry;
                String filePath = file.getString("filePath");
                // A "code" key takes precedence over "content"; if "code" is present but null, the
                // entry is skipped below even when "content" has text.
                String code = file.containsKey("code") ? file.getString("code") : file.getString("content");
                // A blank path or missing text marks the whole result unsuccessful, yet the
                // remaining entries are still written.
                if (StringUtils.isBlank(filePath) || code == null) {
                    success = false;
                    continue;
                }
                merged.add(write(project, filePath, code));
            }
        } catch (IOException | RuntimeException e) {
            log.error("Merging code failed: {}", e.getMessage());
            success = false;
        }
        result.put("success", success);
        result.put("value", merged);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(result), false, false);
    }

    /**
     * Returns the absolute, normalized path of the file it wrote.
     */
    private static String write(Project project, String filePath, String code) throws IOException {
        Path path = Paths.get(filePath);
        if (!path.isAbsolute()) {
            path = Paths.get(StringUtils.defaultString(project.getBasePath()), filePath).normalize();
        }
        Path base = Paths.get(StringUtils.defaultString(project.getBasePath())).toAbsolutePath().normalize();
        path = path.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "/proj/../etc/x" normalizes to "/etc/x"
        // and is rejected, and "/proj2/x" does not pass for base "/proj".
        if (!path.startsWith(base)) {
            throw new IOException("File path is outside the project: " + filePath);
        }
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        // The new text replaces the whole file; nothing of the old content is kept.
        Files.writeString(path, code, StandardCharsets.UTF_8);
        String written = path.toString();
        // The refresh and editor opening run later on the UI thread, so the project may be closed
        // by then, hence the isDisposed check; written is a separate final copy because path is
        // reassigned above.
        ApplicationManager.getApplication().invokeLater(() -> {
            VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(written);
            if (virtualFile != null && !project.isDisposed()) {
                FileEditorManager.getInstance(project).openFile(virtualFile, true);
            }
        });
        return written;
    }
}
