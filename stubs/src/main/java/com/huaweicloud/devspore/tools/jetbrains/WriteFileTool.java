// Stand-in for the devspore tool SDK's com.huaweicloud.devspore.tools.jetbrains.WriteFileTool: writes (creates or
// overwrites) a file of the project folder, creating missing folders.
package com.huaweicloud.devspore.tools.jetbrains;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class WriteFileTool {
    public static String writeFile(WriteFileRequest request, Project project) {
        Path file = ProjectPaths.resolve(project, request.getFilePath());
        if (file == null) {
            return ProjectPaths.outside(request.getFilePath());
        }
        boolean existed = Files.exists(file);
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.writeString(file, request.getContent() == null ? "" : request.getContent(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "Error: cannot write " + request.getFilePath() + ": " + e.getMessage();
        }
        FileSync.reload(file);
        return (existed ? "File updated successfully at: " : "File created successfully at: ") + file;
    }

    public static class WriteFileRequest {
        private final String filePath;

        private final String content;

        public WriteFileRequest(String filePath, String content) {
            this.filePath = filePath;
            this.content = content;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getContent() {
            return content;
        }
    }
}
