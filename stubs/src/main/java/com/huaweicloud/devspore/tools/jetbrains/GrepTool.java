// Stand-in for the devspore tool SDK's com.huaweicloud.devspore.tools.jetbrains.GrepTool: searches the files of the
// project folder with a regular expression. output_mode "files_with_matches" (default) lists files, "content" gives
// "path:line:text", "count" gives "path:count"; glob filters file names, head_limit cuts the output.
package com.huaweicloud.devspore.tools.jetbrains;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GrepTool {
    private static final long MAX_FILE_SIZE = 1024 * 1024;

    public String grep(GrepRequest request, Project project) {
        Path dir = ProjectPaths.resolve(project, request.getPath());
        if (dir == null) {
            return ProjectPaths.outside(request.getPath());
        }
        Pattern pattern;
        try {
            pattern = Pattern.compile(request.getPattern() == null ? "" : request.getPattern(),
                request.isCaseInsensitive() ? Pattern.CASE_INSENSITIVE : 0);
        } catch (PatternSyntaxException e) {
            return "Error: invalid pattern: " + e.getDescription();
        }
        PathMatcher glob = request.getGlob() == null || request.getGlob().isBlank() ? null
            : FileSystems.getDefault().getPathMatcher("glob:" + request.getGlob());
        String mode = request.getOutputMode() == null ? "files_with_matches" : request.getOutputMode();
        List<Path> files;
        try (Stream<Path> walk = Files.isDirectory(dir) ? Files.walk(dir) : Stream.of(dir)) {
            files = walk.filter(Files::isRegularFile)
                .filter(file -> !isHidden(dir, file))
                .filter(file -> glob == null || glob.matches(file.getFileName()) || glob.matches(dir.relativize(file)))
                .sorted()
                .collect(Collectors.toList());
        } catch (IOException | UncheckedIOException e) {
            return "Error: " + e.getMessage();
        }
        List<String> out = new ArrayList<>();
        for (Path file : files) {
            List<String> lines = readLines(file);
            int count = 0;
            for (int i = 0; i < lines.size(); i++) {
                if (pattern.matcher(lines.get(i)).find()) {
                    count++;
                    if ("content".equals(mode)) {
                        out.add(file + ":" + (i + 1) + ":" + lines.get(i));
                    }
                }
            }
            if (count > 0 && "count".equals(mode)) {
                out.add(file + ":" + count);
            } else if (count > 0 && !"content".equals(mode)) {
                out.add(file.toString());
            }
        }
        if (out.isEmpty()) {
            return "No matches found";
        }
        if (request.getHeadLimit() > 0 && out.size() > request.getHeadLimit()) {
            out = out.subList(0, request.getHeadLimit());
        }
        return String.join("\n", out);
    }

    private static List<String> readLines(Path file) {
        try {
            if (Files.size(file) > MAX_FILE_SIZE) {
                return List.of();
            }
            return Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return List.of();
        }
    }

    static boolean isHidden(Path dir, Path file) {
        for (Path part : dir.relativize(file)) {
            if (part.toString().startsWith(".")) {
                return true;
            }
        }
        return false;
    }

    public static class GrepRequest {
        private String pattern;

        private String path;

        private String glob;

        private String outputMode;

        private boolean caseInsensitive;

        private int headLimit;

        public String getPattern() {
            return pattern;
        }

        public void setPattern(String pattern) {
            this.pattern = pattern;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getGlob() {
            return glob;
        }

        public void setGlob(String glob) {
            this.glob = glob;
        }

        public String getOutputMode() {
            return outputMode;
        }

        public void setOutputMode(String outputMode) {
            this.outputMode = outputMode;
        }

        public boolean isCaseInsensitive() {
            return caseInsensitive;
        }

        public void setCaseInsensitive(boolean caseInsensitive) {
            this.caseInsensitive = caseInsensitive;
        }

        public int getHeadLimit() {
            return headLimit;
        }

        public void setHeadLimit(int headLimit) {
            this.headLimit = headLimit;
        }
    }
}
