// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.LocalFileSystem: the local file system.
package com.intellij.openapi.vfs;

import com.huawei.stubs.ide.PluginRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    /** The files the VFS last saw under each open project's folder, with their modification times. */
    private final Map<Path, Map<Path, Long>> seen = new HashMap<>();

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    public VirtualFile findFileByPath(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        Path p = Paths.get(path);
        return Files.exists(p) ? VirtualFile.of(p) : null;
    }

    public VirtualFile findFileByIoFile(File file) {
        return file == null ? null : findFileByPath(file.getPath());
    }

    public VirtualFile refreshAndFindFileByPath(String path) {
        return findFileByPath(path);
    }

    public VirtualFile refreshAndFindFileByIoFile(File file) {
        return findFileByIoFile(file);
    }

    /** A file the VFS itself created: already known, so a refresh does not report it again. */
    void created(Path file) {
        synchronized (seen) {
            seen.forEach((root, files) -> {
                if (file.startsWith(root)) {
                    files.put(file, file.toFile().lastModified());
                }
            });
        }
    }

    /**
     * Files are read from disk on every access; as the IDE's refresh does, the changes made on disk under the open
     * projects since the last look (the first look is the project's opening) go to the vfs.asyncListener extensions.
     */
    public void refresh(boolean asynchronous) {
        List<VFileEvent> events = new ArrayList<>();
        synchronized (seen) {
            for (Project project : ProjectManager.getInstance().getOpenProjects()) {
                Path root = Paths.get(project.getBasePath());
                Map<Path, Long> now = new HashMap<>();
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(f -> Files.isRegularFile(f) && !root.relativize(f).startsWith(".git"))
                        .forEach(f -> now.put(f, f.toFile().lastModified()));
                } catch (IOException | java.io.UncheckedIOException e) {
                    continue;
                }
                Map<Path, Long> before = seen.put(root, now);
                if (before == null) {
                    continue;
                }
                now.forEach((f, time) -> {
                    if (!before.containsKey(f)) {
                        events.add(new VFileCreateEvent(this, VirtualFile.of(f.getParent()), f.getFileName().toString()));
                    } else if (!before.get(f).equals(time)) {
                        events.add(new VFileContentChangeEvent(this, VirtualFile.of(f)));
                    }
                });
                before.keySet().stream().filter(f -> !now.containsKey(f))
                    .forEach(f -> events.add(new VFileDeleteEvent(this, VirtualFile.of(f))));
            }
        }
        for (Object listener : events.isEmpty() ? List.of()
            : PluginRegistry.getInstance().getExtensionInstances("com.intellij.vfs.asyncListener")) {
            AsyncFileListener.ChangeApplier applier = ((AsyncFileListener) listener).prepareChange(events);
            if (applier != null) {
                applier.afterVfsChange();
            }
        }
    }
}
