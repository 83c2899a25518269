package com.huawei.snap.code;

import com.huawei.snap.chat.ChatAnswerTest;
import com.huawei.stubs.host.Host;
import com.huawei.stubs.ide.MapDataContext;
import com.huawei.stubs.ide.PluginRegistry;
import com.huawei.stubs.server.StandInServer;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Does the IDE's part for the code-completion tests: the stand-in server, the plug-in's properties files pointed at
 * it, the host with the plug-in loaded, a project folder opened, services made, start-up run and the user signed in
 * through the toolkit's AK/SK login. Scenarios are Callables of the test sources run inside the plug-in's loader.
 */
public final class CompletionTestHost {
    public final StandInServer server;

    public final Host host;

    public final Path projectDir;

    public final ByteArrayOutputStream output = new ByteArrayOutputStream();

    private CompletionTestHost(String... serverArgs) throws Exception {
        server = StandInServer.start(0, serverArgs);
        Path configDir = Files.createTempDirectory("plugin-config");
        for (String name : new String[] {"env_common.properties", "aicode.properties", "config.properties",
            "CommonBundle.properties"}) {
            try (InputStream in = CompletionTestHost.class.getClassLoader().getResourceAsStream(name)) {
                String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                Files.writeString(configDir.resolve(name), text.replace("http://127.0.0.1:18080", server.getBaseUrl()),
                    StandardCharsets.ISO_8859_1);
            }
        }
        projectDir = Files.createTempDirectory("completion-project");
        host = new Host(new PrintStream(output, true, StandardCharsets.UTF_8));
        host.loadPlugin(configDir + File.pathSeparator + System.getProperty("java.class.path"));
        host.openProject(projectDir);
        host.createServices();
        host.runStartupActivities();
    }

    /**
     * Starts it all and signs in.
     *
     * @param serverArgs extra options of the stand-in server
     * @return the host
     * @throws Exception when a part cannot start
     */
    public static CompletionTestHost start(String... serverArgs) throws Exception {
        String[] args = new String[serverArgs.length + 4];
        args[0] = "--account";
        args[1] = "dom/user:secret";
        args[2] = "--aksk";
        args[3] = "AKTEST:SKTEST:dom/user";
        System.arraycopy(serverArgs, 0, args, 4, serverArgs.length);
        CompletionTestHost test = new CompletionTestHost(args);
        // the user agrees to the disclaimer on the chat page once (the manual trigger asks for it)
        test.host.execute("chat {\"type\":\"agreeDisclaimer\"}");
        if (!Boolean.TRUE.equals(test.run(ChatAnswerTest.ToolkitLogin.class))) {
            throw new IllegalStateException("login failed\n" + test.log());
        }
        return test;
    }

    public String log() {
        return output.toString(StandardCharsets.UTF_8);
    }

    public void close() {
        server.close();
    }

    /**
     * Runs a Callable of the test sources inside the plug-in's class loader.
     */
    @SuppressWarnings("unchecked")
    public <T> T run(Class<?> step) throws Exception {
        Class<?> inPlugin = PluginRegistry.getInstance().loadClass(step.getName());
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(inPlugin.getClassLoader());
        try {
            return ((Callable<T>) inPlugin.getDeclaredConstructor().newInstance()).call();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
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
