package com.huawei.codeelf.common.context;

import com.huawei.codeelf.common.model.FileSearchInfo;
import com.huawei.codeelf.common.model.FileSearchType;
import com.huawei.codeelf.common.util.FileUtil;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Files and folders the chat context picker offers: the ones open in the editor, and a search of
 * the project folder by name. Pages are 1-based; a page number below 1 means the first page.
 */
public class FileContextService {
    /** Most files looked at by one search. */
    private static final int MAX_SEARCHED_FILES = 20000;

    private final Project project;

    public FileContextService(@NotNull Project project) {
        this.project = project;
    }

    public static FileContextService getInstance(@NotNull Project project) {
        return project.getService(FileContextService.class);
    }

    /**
     * Open files (FILE) or the folders holding them (DIRECTORY), the selected one first.
     *
     * @param pageNum page, 1-based
     * @param pageSize entries per page
     * @param type FILE, DIRECTORY or ALL (both)
     * @return total count and the entries of the page
     */
    public Pair<Integer, List<FileSearchInfo>> getCurrentOpenedFilesByOffset(Integer pageNum, Integer pageSize,
        FileSearchType type) {
        FileEditorManager editorManager = FileEditorManager.getInstance(project);
        Set<VirtualFile> files = new LinkedHashSet<>(Arrays.asList(editorManager.getSelectedFiles()));
        files.addAll(Arrays.asList(editorManager.getOpenFiles()));
        Set<VirtualFile> entries = new LinkedHashSet<>();
        for (VirtualFile file : files) {
            if (file == null) {
                continue;
            }
            if (type != FileSearchType.DIRECTORY) {
                entries.add(file);
            }
            if (type != FileSearchType.FILE && file.getParent() != null) {
                entries.add(file.getParent());
            }
        }
        return page(new ArrayList<>(entries), pageNum, pageSize);
    }

    /**
     * Files and/or folders of the project whose name holds the keyword (case ignored); names
     * starting with it come first. The answer is handed to the callback.
     *
     * @param pageNum page, 1-based
     * @param pageSize entries per page
     * @param type FILE, DIRECTORY or ALL
     * @param keyword part of the name
     * @param callback receives total count and the entries of the page
     */
    public void searchFilesByOffset(Integer pageNum, Integer pageSize, FileSearchType type, String keyword,
        Consumer<Pair<Integer, List<FileSearchInfo>>> callback) {
        String word = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        VirtualFile root = project.getBasePath() == null ? null
            : LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
        List<VirtualFile> found = new ArrayList<>();
        if (root != null) {
            for (VirtualFile file : getFilesInFolderBFS(root, MAX_SEARCHED_FILES, true)) {
                boolean wanted = type == FileSearchType.ALL || (type == FileSearchType.DIRECTORY) == file.isDirectory();
                if (wanted && file.getName().toLowerCase(Locale.ROOT).contains(word)) {
                    found.add(file);
                }
            }
        }
        found.sort(Comparator.comparing((VirtualFile file) -> !file.getName().toLowerCase(Locale.ROOT).startsWith(word))
            .thenComparing(VirtualFile::getPath));
        callback.accept(page(found, pageNum, pageSize));
    }

    /**
     * Files under a folder, level by level, hidden ones left out, at most limit of them.
     *
     * @param folder folder
     * @param limit most files returned
     * @return files (no folders)
     */
    public List<VirtualFile> getFilesInFolderBFS(VirtualFile folder, int limit) {
        return getFilesInFolderBFS(folder, limit, false);
    }

    private List<VirtualFile> getFilesInFolderBFS(VirtualFile folder, int limit, boolean withFolders) {
        List<VirtualFile> result = new ArrayList<>();
        Deque<VirtualFile> queue = new ArrayDeque<>();
        queue.add(folder);
        int files = 0;
        while (!queue.isEmpty() && files < limit) {
            VirtualFile dir = queue.poll();
            VirtualFile[] children = dir.getChildren();
            if (children == null) {
                continue;
            }
            Arrays.sort(children, Comparator.comparing(VirtualFile::getName));
            for (VirtualFile child : children) {
                if (child.getName().startsWith(".")) {
                    continue;
                }
                if (child.isDirectory()) {
                    queue.add(child);
                    if (withFolders) {
                        result.add(child);
                    }
                } else if (files < limit) {
                    result.add(child);
                    files++;
                }
            }
        }
        return result;
    }

    private Pair<Integer, List<FileSearchInfo>> page(List<VirtualFile> files, Integer pageNum, Integer pageSize) {
        int size = pageSize == null || pageSize <= 0 ? files.size() : pageSize;
        int from = Math.min(files.size(), Math.max(0, (pageNum == null || pageNum < 1 ? 0 : pageNum - 1) * size));
        List<FileSearchInfo> list = files.subList(from, Math.min(files.size(), from + size)).stream()
            .map(file -> new FileSearchInfo(file.getName(), FileUtil.getRelativeFilePath(file, project), file.getPath(),
                file.isDirectory()))
            .collect(Collectors.toList());
        return Pair.create(files.size(), list);
    }
}
