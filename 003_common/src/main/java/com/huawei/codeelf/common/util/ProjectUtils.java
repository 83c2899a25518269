package com.huawei.codeelf.common.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import git4idea.repo.GitRepository;
import git4idea.repo.GitRepositoryManager;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * Project lookups shared by the plug-in parts.
 */
public class ProjectUtils {
    private ProjectUtils() {
    }

    /**
     * The project the user works in: the first open project that is not disposed, or null when
     * none is open.
     *
     * @return current project or null
     */
    @Nullable
    public static Project getCurrentProject() {
        return Arrays.stream(ProjectManager.getInstance().getOpenProjects())
                .filter(project -> !isInvalidProject(project))
                .findFirst()
                .orElse(null);
    }

    /**
     * A null or disposed project cannot be worked on.
     *
     * @param project project
     * @return whether the project is unusable
     */
    public static boolean isInvalidProject(@Nullable Project project) {
        return project == null || project.isDisposed();
    }

    /**
     * The root a file belongs to: the project folder when the file lies in it, else the root of
     * the git repository holding the file, else the project folder.
     *
     * @param project project
     * @param file file of the project
     * @return base directory, null when the project has none
     */
    @Nullable
    public static VirtualFile getBaseDirByFile(Project project, VirtualFile file) {
        VirtualFile baseDir = project.getBaseDir();
        if (file == null || (baseDir != null && VfsUtilCore.isAncestor(baseDir, file, false))) {
            return baseDir;
        }
        GitRepository repository = GitRepositoryManager.getInstance(project).getRepositoryForFile(file);
        return repository != null ? repository.getRoot() : baseDir;
    }
}
