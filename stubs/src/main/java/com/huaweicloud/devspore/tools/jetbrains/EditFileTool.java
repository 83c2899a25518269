// Stand-in for the devspore tool SDK's com.huaweicloud.devspore.tools.jetbrains.EditFileTool: replaces old_string by
// new_string in a file of the project folder (the one match, or every match with replace_all). The request is filled
// from the model's arguments (file_path, old_string, new_string, replace_all).
package com.huaweicloud.devspore.tools.jetbrains;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class EditFileTool {
    public static String editFile(EditFileRequest request, Project project) {
        Path file = ProjectPaths.resolve(project, request.getFilePath());
        if (file == null) {
            return ProjectPaths.outside(request.getFilePath());
        }
        String oldString = request.getOldString() == null ? "" : request.getOldString();
        String newString = request.getNewString() == null ? "" : request.getNewString();
        try {
            if (!Files.exists(file)) {
                if (!oldString.isEmpty()) {
                    return "Error: file does not exist: " + request.getFilePath();
                }
                if (file.getParent() != null) {
                    Files.createDirectories(file.getParent());
                }
                Files.writeString(file, newString, StandardCharsets.UTF_8);
                FileSync.reload(file);
                return "File created successfully at: " + file;
            }
            String content = Files.readString(file, StandardCharsets.UTF_8);
            if (oldString.equals(newString)) {
                return "Error: old_string and new_string are the same; nothing to change.";
            }
            int matches = oldString.isEmpty() ? 0 : count(content, oldString);
            if (matches == 0) {
                return "Error: old_string was not found in " + request.getFilePath() + ".";
            }
            if (matches > 1 && !request.isReplaceAll()) {
                return "Error: found " + matches + " matches of old_string in " + request.getFilePath()
                    + "; give more context to make it unique, or set replace_all.";
            }
            String updated = request.isReplaceAll() ? content.replace(oldString, newString)
                : content.replaceFirst(java.util.regex.Pattern.quote(oldString),
                    java.util.regex.Matcher.quoteReplacement(newString));
            Files.writeString(file, updated, StandardCharsets.UTF_8);
            FileSync.reload(file);
            return "The file " + file + " has been updated (" + (request.isReplaceAll() ? matches : 1)
                + " replacement" + (request.isReplaceAll() && matches > 1 ? "s" : "") + ").";
        } catch (IOException e) {
            return "Error: cannot edit " + request.getFilePath() + ": " + e.getMessage();
        }
    }

    private static int count(String content, String part) {
        int count = 0;
        for (int index = content.indexOf(part); index >= 0; index = content.indexOf(part, index + part.length())) {
            count++;
        }
        return count;
    }

    public static class EditFileRequest {
        private String filePath;

        private String oldString;

        private String newString;

        private boolean replaceAll;

        private boolean useTemp;

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getOldString() {
            return oldString;
        }

        public void setOldString(String oldString) {
            this.oldString = oldString;
        }

        public String getNewString() {
            return newString;
        }

        public void setNewString(String newString) {
            this.newString = newString;
        }

        public boolean isReplaceAll() {
            return replaceAll;
        }

        public void setReplaceAll(boolean replaceAll) {
            this.replaceAll = replaceAll;
        }

        /**
         * Whether the caller keeps its own copy of the original for undo (the stand-in writes in place either way).
         */
        public boolean isUseTemp() {
            return useTemp;
        }

        public void setUseTemp(boolean useTemp) {
            this.useTemp = useTemp;
        }
    }
}
