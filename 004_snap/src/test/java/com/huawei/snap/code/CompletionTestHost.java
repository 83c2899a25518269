package com.huawei.snap.code;

import com.huawei.snap.chat.ChatTestHost;
import com.huawei.stubs.ide.MapDataContext;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Does the IDE's part for the code-completion tests: the shared test host over a new project folder with the user
 * signed in, and the steps scenarios (Callables of the test sources run inside the plug-in's loader) take there.
 */
public final class CompletionTestHost {
    private CompletionTestHost() {
    }

    /**
     * Starts the stand-in server, the host over a new project folder, and signs in.
     *
     * @param serverArgs extra options of the stand-in server
     * @return the host
     * @throws Exception when a part cannot start
     */
    public static ChatTestHost start(String... serverArgs) throws Exception {
        ChatTestHost test = ChatTestHost.start(Files.createTempDirectory("completion-project"), serverArgs);
        // the user agrees to the disclaimer on the chat page once (the manual trigger asks for it)
        test.execute("chat {\"type\":\"agreeDisclaimer\"}");
        return test.login();
    }

    // ---- used inside the plug-in's loader ----

    /** The open project. */
    public static Project project() {
        return ProjectManager.getInstance().getOpenProjects()[0];
    }

    /** Writes a file in the project and opens it in an editor (on the UI thread), caret at the offset. */
    public static Editor open(String name, String text, int caret) throws Exception {
        Project project = project();
        Path file = Path.of(project.getBasePath()).resolve(name);
        Files.writeString(file, text);
        AtomicReference<Editor> editor = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(file.toString());
            editor.set(FileEditorManager.getInstance(project).openTextEditor(
                new OpenFileDescriptor(project, virtualFile, 0), true));
            editor.get().getCaretModel().moveToOffset(caret);
        });
        return editor.get();
    }

    /** Runs an action on the editor as the IDE does, on the UI thread; answers whether it ran. */
    public static boolean action(String id, Editor editor) throws Exception {
        AtomicReference<Boolean> done = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> done.set(ActionManager.performAction(ActionManager.getInstance().getAction(id),
            MapDataContext.forEditor(editor.getProject(), editor), "EditorPopup", null)));
        return done.get();
    }

    /** Types text at the caret as the IDE's typing does: inserts it in a write command and moves the caret past it. */
    public static void type(Editor editor, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(
            editor.getProject(), () -> {
                int offset = editor.getCaretModel().getOffset();
                editor.getDocument().insertString(offset, text);
                editor.getCaretModel().moveToOffset(offset + text.length());
            }));
    }

    /** Waits until the condition holds (checked on the UI thread), up to the time. */
    public static boolean await(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        AtomicReference<Boolean> holds = new AtomicReference<>(false);
        while (System.currentTimeMillis() < end) {
            SwingUtilities.invokeAndWait(() -> holds.set(condition.getAsBoolean()));
            if (holds.get()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
