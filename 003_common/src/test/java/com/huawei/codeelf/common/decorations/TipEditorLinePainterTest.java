/*
 * Tests the hint that the line painter adds after an empty caret line. Each scenario opens a
 * temporary project, opens a Java file with the caret on its blank line and binds the two
 * completion shortcuts in keymap(). It then asks TipEditorLinePainter directly, or asks
 * EditorImpl.lineExtensions, which goes through the painters registered in plugin.xml. The
 * CODE_GEN_SHORTCUTS switch in PropertiesComponent decides whether the hint shows: the disable
 * value shows it, and the enable value or an empty value hides it.
 */
package com.huawei.codeelf.common.decorations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codeelf.common.PluginTestHost;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.stubs.ide.EditorImpl;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.editor.LineExtensionInfo;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * The empty-line hint of the code completion shortcuts, as the editor paints it.
 */
class TipEditorLinePainterTest {
    @Test
    void emptyCaretLineShowsShortcutHintsUntilTheirHideBoxIsTicked() throws Exception {
        Map<String, Object> result = PluginTestHost.run(Paint.class);
        // The Java literal "\\" is a single backslash, matching the "alt BACK_SLASH" binding set
        // in keymap().
        assertEquals("Alt + \\ to complete multiple lines | Tab to accept", result.get("emptyLine"));
        // as the editor asks the line painters that plugin.xml registers
        assertEquals(result.get("emptyLine"), result.get("painted"));
        // Line index 2 holds "    int x;", so the painter returns null there and text() reports
        // "none".
        assertEquals("none", result.get("codeLine"));
        // ticked ("true") and unset: no hint
        assertEquals("none", result.get("ticked"));
        // An empty stored value hides the hint just as the ticked value does.
        assertEquals("none", result.get("switchUnset"));
    }

    /** With two files open side by side, only the file of the selected editor gets the hint. */
    @Test
    void hintIsPaintedOnlyInTheFileOfTheCaret() throws Exception {
        Map<String, Object> result = PluginTestHost.run(TwoFiles.class);
        assertEquals("Alt + \\ to complete multiple lines | Tab to accept", result.get("selected"));
        // the same blank line number in the other open file
        assertEquals("", result.get("other"));
    }

    /** The keymap of plugin.xml. */
    static void keymap() {
        // The expected hint text names these keys, so keymap() must run before any painting.
        ActionManager.getInstance().setKeyboardShortcut("codespirit.proactivelyTrigger",
            KeyboardShortcut.fromString("alt BACK_SLASH"));
        ActionManager.getInstance().setKeyboardShortcut("codespirit.applyInlays", KeyboardShortcut.fromString("TAB"));
    }

    /** Runs inside the plug-in's class loader. */
    public static class Paint implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Path folder = Files.createTempDirectory("empty-line-hint");
            Path file = folder.resolve("Main.java");
            // Lines are zero-based: 0 is "class Main {", 1 is empty and 2 is "    int x;".
            Files.writeString(file, "class Main {\n\n    int x;\n}\n");
            Project project = ProjectManager.getInstance().loadAndOpenProject(folder);
            VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(file.toString());
            FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, virtualFile, 13), true);
            keymap();

            TipEditorLinePainter painter = new TipEditorLinePainter();
            Map<String, Object> result = new HashMap<>();
            // as the first-run migration stores it
            PropertiesComponent.getInstance().setValue(TipEditorLinePainter.CODE_GEN_SHORTCUTS,
                CommonSwitchEnum.disable.value);
            // Line index 1 is the blank caret line.
            result.put("emptyLine", text(painter.getLineExtensions(project, virtualFile, 1)));
            result.put("codeLine", text(painter.getLineExtensions(project, virtualFile, 2)));
            // This goes the editor's way, through the registered painters, and must give the same
            // text as the direct call.
            result.put("painted", EditorImpl.lineExtensions(project, virtualFile, 1));
            PropertiesComponent.getInstance().setValue(TipEditorLinePainter.CODE_GEN_SHORTCUTS,
                CommonSwitchEnum.enable.value);
            result.put("ticked", text(painter.getLineExtensions(project, virtualFile, 1)));
            PropertiesComponent.getInstance().setValue(TipEditorLinePainter.CODE_GEN_SHORTCUTS, "");
            result.put("switchUnset", text(painter.getLineExtensions(project, virtualFile, 1)));
            return result;
        }

        private static String text(Collection<LineExtensionInfo> infos) {
            // Only the first extension's text is compared.
            return infos == null ? "none" : infos.iterator().next().getText();
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class TwoFiles implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Path folder = Files.createTempDirectory("empty-line-hint-two-files");
            Path other = folder.resolve("Other.java");
            Files.writeString(other, "class Other {\n\n    int y;\n}\n");
            Path main = folder.resolve("Main.java");
            Files.writeString(main, "class Main {\n\n    int x;\n}\n");
            Project project = ProjectManager.getInstance().loadAndOpenProject(folder);
            VirtualFile otherFile = LocalFileSystem.getInstance().findFileByPath(other.toString());
            VirtualFile mainFile = LocalFileSystem.getInstance().findFileByPath(main.toString());
            // Other.java is opened first without focus at offset 0, so the next call leaves
            // Main.java's editor selected.
            FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, otherFile, 0), false);
            // the caret on the blank line 2 of Main.java, its editor selected
            FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, mainFile, 13), true);
            keymap();
            PropertiesComponent.getInstance().setValue(TipEditorLinePainter.CODE_GEN_SHORTCUTS,
                CommonSwitchEnum.disable.value);

            Map<String, Object> result = new HashMap<>();
            // Both files have a blank line at index 1, so the only difference is which editor is
            // selected.
            result.put("selected", EditorImpl.lineExtensions(project, mainFile, 1));
            // EditorImpl.lineExtensions gives an empty string when nothing is painted, whereas
            // text() gives "none".
            result.put("other", EditorImpl.lineExtensions(project, otherFile, 1));
            return result;
        }
    }
}
