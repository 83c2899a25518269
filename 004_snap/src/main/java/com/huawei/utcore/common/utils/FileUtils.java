package com.huawei.utcore.common.utils;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.function.BinaryOperator;

/**
 * File helpers of the unit-test engine: writing test files and finding them again in the IDE.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Writes the text to the file in UTF-8, creating missing parent folders; false when it fails.
     */
    public static boolean writeFile(File file, String content) {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            Files.writeString(file.toPath(), content == null ? "" : content, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            LogUtil.error("write file {} failed: {}", file, e.getMessage());
            return false;
        }
    }

    /**
     * Writes test code to the test file; the text of a file already there is merged with it by the function given
     * (old text, new code). Refreshes the file in the IDE. Returns the path written, or empty when it failed.
     */
    public static Optional<String> writeTestFile(String utFilePath, String text, BinaryOperator<String> merge) {
        File file = new File(utFilePath);
        String content = text;
        if (file.exists()) {
            try {
                content = merge.apply(Files.readString(file.toPath(), StandardCharsets.UTF_8), text);
            } catch (IOException e) {
                LogUtil.error("read {} failed: {}", utFilePath, e.getMessage());
                return Optional.empty();
            }
        }
        if (!writeFile(file, content)) {
            return Optional.empty();
        }
        forceSyncRefresh(getVirtualFile(file, true));
        return Optional.of(file.getPath());
    }

    /**
     * The IDE's file for the path; with refresh, a file created outside the IDE is found too. Null
     * when there is no such file.
     */
    public static VirtualFile getVirtualFile(File file, boolean refresh) {
        LocalFileSystem fileSystem = LocalFileSystem.getInstance();
        return refresh ? fileSystem.refreshAndFindFileByIoFile(file) : fileSystem.findFileByIoFile(file);
    }

    /**
     * Makes the IDE read the file again from disk, dropping an open document's stale text.
     */
    public static void forceSyncRefresh(VirtualFile virtualFile) {
        if (virtualFile == null) {
            return;
        }
        FileDocumentManager documentManager = FileDocumentManager.getInstance();
        com.intellij.openapi.editor.Document document = documentManager.getDocument(virtualFile);
        if (document != null) {
            try {
                document.setText(new String(virtualFile.contentsToByteArray(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                LogUtil.error("refresh file {} failed: {}", virtualFile.getPath(), e.getMessage());
            }
        }
    }

    /**
     * The PSI file of a file on disk, or null when the IDE cannot find it.
     */
    public static PsiFile getPsiFile(File file, Project project) {
        VirtualFile virtualFile = getVirtualFile(file, true);
        return virtualFile == null ? null : PsiManager.getInstance(project).findFile(virtualFile);
    }

    /**
     * Opens the file in an editor and focuses it.
     */
    public static void openFile(VirtualFile virtualFile, Project project) {
        FileEditorManager.getInstance(project).openFile(virtualFile, true);
    }
}
