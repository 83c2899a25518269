// Stand-in for the devspore tool SDK's com.huaweicloud.devspore.tools.jetbrains.ReadFileTool: reads a file of the
// project folder and returns its lines numbered like "cat -n" (offset = first line, 1-based; limit = line count).
package com.huaweicloud.devspore.tools.jetbrains;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class ReadFileTool {
    private static final int DEFAULT_LIMIT = 2000;

    private static final int MAX_LINE_LENGTH = 2000;

    public static String readFile(ReadFileRequest request, Project project) {
        Path file = ProjectPaths.resolve(project, request.getFilePath());
        if (file == null) {
            return ProjectPaths.outside(request.getFilePath());
        }
        if (!Files.isRegularFile(file)) {
            return "Error: file does not exist: " + request.getFilePath();
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "Error: cannot read " + request.getFilePath() + ": " + e.getMessage();
        }
        if (lines.isEmpty()) {
            return "(the file is empty)";
        }
        int start = Math.max(1, request.getOffset()) - 1;
        int count = request.getLimit() > 0 ? request.getLimit() : DEFAULT_LIMIT;
        if (start >= lines.size()) {
            return "Error: offset " + request.getOffset() + " is beyond the end of the file (" + lines.size()
                + " lines).";
        }
        StringBuilder out = new StringBuilder();
        int end = Math.min(lines.size(), start + count);
        for (int i = start; i < end; i++) {
            String line = lines.get(i);
            if (line.length() > MAX_LINE_LENGTH) {
                line = line.substring(0, MAX_LINE_LENGTH) + "...";
            }
            out.append(String.format("%6d\t%s%n", i + 1, line));
        }
        if (end < lines.size()) {
            out.append("... (").append(lines.size() - end).append(" more lines)").append(System.lineSeparator());
        }
        return out.toString();
    }

    public static class ReadFileRequest {
        private final String filePath;

        private final int offset;

        private final int limit;

        public ReadFileRequest(String filePath) {
            this(filePath, 0, 0);
        }

        public ReadFileRequest(String filePath, int offset, int limit) {
            this.filePath = filePath;
            this.offset = offset;
            this.limit = limit;
        }

        public String getFilePath() {
            return filePath;
        }

        public int getOffset() {
            return offset;
        }

        public int getLimit() {
            return limit;
        }
    }
}
