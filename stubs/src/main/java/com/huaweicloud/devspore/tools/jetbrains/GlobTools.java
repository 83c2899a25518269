// Stand-in for the devspore tool SDK's com.huaweicloud.devspore.tools.jetbrains.GlobTools: lists the files of the
// project folder (or of "path" inside it) whose relative path matches a glob such as "**/*.java", newest first.
package com.huaweicloud.devspore.tools.jetbrains;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GlobTools {
    private static final int MAX_RESULTS = 100;

    public String glob(GlobRequest request, Project project) {
        Path dir = ProjectPaths.resolve(project, request.getPath());
        if (dir == null) {
            return ProjectPaths.outside(request.getPath());
        }
        if (!Files.isDirectory(dir)) {
            return "Error: directory does not exist: " + request.getPath();
        }
        if (request.getPattern() == null || request.getPattern().isBlank()) {
            return "Error: missing pattern.";
        }
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + request.getPattern());
        PathMatcher nested = request.getPattern().startsWith("**/")
            ? FileSystems.getDefault().getPathMatcher("glob:" + request.getPattern().substring(3)) : null;
        try (Stream<Path> files = Files.walk(dir)) {
            List<Path> found = files.filter(Files::isRegularFile)
                .filter(file -> !GrepTool.isHidden(dir, file))
                .filter(file -> {
                    Path relative = dir.relativize(file);
                    return matcher.matches(relative) || nested != null && nested.matches(relative);
                })
                .sorted(Comparator.comparingLong(GlobTools::modified).reversed())
                .collect(Collectors.toList());
            if (found.isEmpty()) {
                return "No files found";
            }
            String list = found.stream().limit(MAX_RESULTS).map(Path::toString).collect(Collectors.joining("\n"));
            return found.size() > MAX_RESULTS ? list + "\n(Results are truncated. Use a more specific path or pattern.)"
                : list;
        } catch (IOException | UncheckedIOException e) {
            return "Error: " + e.getMessage();
        }
    }

    private static long modified(Path file) {
        return file.toFile().lastModified();
    }

    public static class GlobRequest {
        private String pattern;

        private String path;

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
    }
}
