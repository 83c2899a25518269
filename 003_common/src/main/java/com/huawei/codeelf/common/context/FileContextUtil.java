package com.huawei.codeelf.common.context;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The files a user works with in a project, for the environment details sent to the agents.
 */
public class FileContextUtil {
    /** Most files of the project folder listed. */
    private static final int MAX_WORKING_DIRECTORY_FILES = 200;

    private FileContextUtil() {
    }

    /**
     * Paths of the files open in editor tabs.
     *
     * @param project project
     * @return absolute paths
     */
    public static List<String> getCurrentOpenedFilesPaths(Project project) {
        return paths(FileEditorManager.getInstance(project).getOpenFiles());
    }

    /**
     * Paths of the files shown in the selected editor tabs.
     *
     * @param project project
     * @return absolute paths
     */
    public static List<String> getVisibleFilesPaths(Project project) {
        return paths(FileEditorManager.getInstance(project).getSelectedFiles());
    }

    /**
     * Paths of the files with uncommitted changes.
     *
     * @param project project
     * @return absolute paths
     */
    public static List<String> getChangedFilesPaths(Project project) {
        return ChangeListManager.getInstance(project).getAffectedFiles().stream()
            .filter(Objects::nonNull)
            .map(VirtualFile::getPath)
            .collect(Collectors.toList());
    }

    /**
     * Files of the project folder breadth first, relative paths with '/', folders ending in '/';
     * hidden files and folders are left out, at most 200 entries.
     *
     * @param project project
     * @return relative paths
     */
    public static List<String> getCurrentWorkingDirectoryFiles(Project project) {
        List<String> result = new ArrayList<>();
        if (project.getBasePath() == null) {
            return result;
        }
        File root = new File(project.getBasePath());
        List<File> queue = new ArrayList<>(List.of(root));
        while (!queue.isEmpty() && result.size() < MAX_WORKING_DIRECTORY_FILES) {
            File dir = queue.remove(0);
            File[] children = dir.listFiles();
            if (children == null) {
                continue;
            }
            Arrays.sort(children);
            for (File child : children) {
                if (child.getName().startsWith(".") || result.size() >= MAX_WORKING_DIRECTORY_FILES) {
                    continue;
                }
                String relative = root.toPath().relativize(child.toPath()).toString().replace('\\', '/');
                result.add(child.isDirectory() ? relative + "/" : relative);
                if (child.isDirectory()) {
                    queue.add(child);
                }
            }
        }
        return result;
    }

    /**
     * Paths made relative to a root folder, with '/'; paths outside it stay as they are.
     *
     * @param rootPath root folder
     * @param paths absolute paths
     * @return relative paths
     */
    public static List<String> calculateRelativePath(String rootPath, List<String> paths) {
        if (StringUtils.isBlank(rootPath)) {
            return new ArrayList<>(paths);
        }
        Path root = Paths.get(rootPath).normalize();
        return paths.stream().map(path -> {
            Path file = Paths.get(path).normalize();
            return file.startsWith(root) ? root.relativize(file).toString().replace('\\', '/') : path;
        }).collect(Collectors.toList());
    }

    private static List<String> paths(VirtualFile[] files) {
        return Arrays.stream(files).filter(Objects::nonNull).map(VirtualFile::getPath).collect(Collectors.toList());
    }
}
