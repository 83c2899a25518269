// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.ChangeListManager: the changed files of a project, read from git status.
package com.intellij.openapi.vcs.changes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.huawei.stubs.ide.GitRunner;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

/** Changes from "git status --porcelain" in the project folder (none when it is not a git work tree). */
public class ChangeListManager {
    private final Project project;

    private ChangeListManager(Project project) {
        this.project = project;
    }

    /**
     * Makes a new instance on every call, unlike the platform's single service per project.
     */
    public static ChangeListManager getInstance(Project project) {
        return new ChangeListManager(project);
    }

    public Collection<Change> getAllChanges() {
        List<Change> changes = new ArrayList<>();
        // Runs git on every call and leaves untracked files out, and deleted files are dropped
        // because they no longer exist on disk.
        GitRunner.Result result = GitRunner.run(project.getBasePath(), "status", "--porcelain", "-uno");
        if (result.exitCode != 0) {
            return changes;
        }
        for (String line : result.stdout.split("\n")) {
            if (line.length() > 3) {
                String path = line.substring(3);
                if (path.contains(" -> ")) {
                    path = path.substring(path.indexOf(" -> ") + 4);
                }
                VirtualFile file = LocalFileSystem.getInstance().findFileByPath(project.getBasePath() + "/" + path);
                if (file != null) {
                    changes.add(new Change(file, line.substring(0, 2).trim()));
                }
            }
        }
        return changes;
    }

    public List<VirtualFile> getAffectedFiles() {
        List<VirtualFile> files = new ArrayList<>();
        for (Change change : getAllChanges()) {
            files.add(change.getVirtualFile());
        }
        return files;
    }

    public Change getChange(VirtualFile file) {
        for (Change change : getAllChanges()) {
            if (change.getVirtualFile().equals(file)) {
                return change;
            }
        }
        return null;
    }

    public boolean isIgnoredFile(VirtualFile file) {
        return GitRunner.run(project.getBasePath(), "check-ignore", "-q", file.getPath()).exitCode == 0;
    }
}
