/*
 * Keeps one recorder per project; each recorder stores the newest document edits of files under
 * the project's base path. startBackGroundTask attaches a global document listener once, and
 * record filters its events by project and by the shared enable flag. The edits stay in a bounded
 * deque, newest first, so the oldest are dropped when it overflows.
 */
package com.huawei.codemate.codecore.preprocessing.xl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Records the user's recent edits in a project's files (the "edited" cross-file context of a
 * completion): the newest changes, with their file and text, while enabled.
 */
public final class RecentChangeExtractor {
    /**
     * The deque is capped at 50 edits; adding a 51st removes the oldest one.
     */
    private static final int MAX_CHANGES = 50;

    private static final Map<Project, RecentChangeExtractor> INSTANCES = new ConcurrentHashMap<>();

    /**
     * The flag is shared by every project; while it is false, events still arrive but are ignored.
     */
    private static volatile boolean enable = false;

    private final Project project;

    /**
     * Each entry is {file path, replaced text, inserted text}; access is synchronized on the deque
     * itself.
     */
    private final Deque<String[]> changes = new ArrayDeque<>();

    /**
     * Non-null once listening has started; this is what makes startBackGroundTask run only once.
     */
    private Disposable listening;

    private RecentChangeExtractor(Project project) {
        this.project = project;
        // Registered in the constructor, which computeIfAbsent calls only for a project that has
        // no recorder yet.
        Disposer.register(project, () -> INSTANCES.remove(project));
    }

    public static RecentChangeExtractor getInstance(@NotNull Project project) {
        return INSTANCES.computeIfAbsent(project, RecentChangeExtractor::new);
    }

    public static void setEnable(boolean enable) {
        RecentChangeExtractor.enable = enable;
    }

    /**
     * Starts listening to document changes of the project's files; once is enough.
     */
    public synchronized void startBackGroundTask() {
        if (listening != null) {
            return;
        }
        listening = Disposer.newDisposable("RecentChangeExtractor");
        // Making this disposable a child of the project removes the listener when the project is
        // disposed.
        Disposer.register(project, listening);
        // The multicaster delivers changes for every open document in the IDE, so record must
        // filter them per project.
        EditorFactory.getInstance().getEventMulticaster().addDocumentListener(new DocumentListener() {
            @Override
            public void documentChanged(@NotNull DocumentEvent event) {
                record(event);
            }
        }, listening);
    }

    private void record(DocumentEvent event) {
        if (!enable) {
            return;
        }
        VirtualFile file = FileDocumentManager.getInstance().getFile(event.getDocument());
        String basePath = project.getBasePath();
        if (file == null || basePath == null
            || !file.getPath().startsWith(basePath.endsWith("/") ? basePath : basePath + "/")) {
            return;
        }
        synchronized (changes) {
            changes.addFirst(new String[] {file.getPath(), event.getOldFragment().toString(),
                event.getNewFragment().toString()});
            // Trimming happens inside the same lock as the insert, so the cap holds even with
            // concurrent edits.
            while (changes.size() > MAX_CHANGES) {
                changes.removeLast();
            }
        }
    }
}
