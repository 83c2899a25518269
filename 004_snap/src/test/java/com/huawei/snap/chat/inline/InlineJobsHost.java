package com.huawei.snap.chat.inline;

import com.huawei.snap.chat.ChatTestHost;
import com.huawei.stubs.host.PluginClassLoader;
import com.huawei.stubs.host.PluginXml;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Does the host's part for the tests of the inline chat, gutter, debugger and review jobs: one plug-in
 * class loader over the test class path with the plug-in's plugin.xml registered (as the IDE loads the
 * plug-in). A scenario is a Callable of the test sources run inside that loader; it answers plain values.
 */
public final class InlineJobsHost {
    private static PluginClassLoader loader;

    private InlineJobsHost() {
    }

    /**
     * Runs a scenario class inside the plug-in's class loader.
     *
     * @param scenario class implementing Callable<Map<String, Object>>, with a no-argument constructor
     * @return what the scenario answers
     * @throws Exception what the scenario throws
     */
    public static Map<String, Object> run(Class<?> scenario) throws Exception {
        return ChatTestHost.call(loader().loadClass(scenario.getName()));
    }

    private static synchronized ClassLoader loader() throws Exception {
        if (loader == null) {
            loader = PluginClassLoader.fromClassPath(System.getProperty("java.class.path"),
                InlineJobsHost.class.getClassLoader());
            new PluginXml().load(loader, null);
        }
        return loader;
    }

    /**
     * Opens a project over a new folder holding one file, and the file in an editor.
     *
     * @param fileName file name
     * @param text file text
     * @return the editor
     * @throws Exception when the folder cannot be written
     */
    public static Editor openEditor(String fileName, String text) throws Exception {
        Path folder = Files.createTempDirectory("inline-jobs");
        Path file = folder.resolve(fileName);
        Files.writeString(file, text);
        Project project = ProjectManager.getInstance().loadAndOpenProject(folder);
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(file.toString());
        return FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, virtualFile, 0),
            true);
    }

    /**
     * Waits until the UI thread has run everything queued so far (invokeLater work of the plug-in).
     *
     * @throws Exception when interrupted
     */
    public static void flushUi() throws Exception {
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(() -> { });
        }
    }
}
