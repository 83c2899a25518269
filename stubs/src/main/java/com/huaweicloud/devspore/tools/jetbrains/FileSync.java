// Stand-in for the devspore tool SDK (com.huaweicloud.devspore.tools.jetbrains): after a tool writes a file on disk,
// an open document of that file is brought in line with the disk, as the IDE's file refresh would.
package com.huaweicloud.devspore.tools.jetbrains;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

final class FileSync {
    private FileSync() {
    }

    static void reload(Path file) {
        VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(file.toString());
        if (virtualFile == null) {
            return;
        }
        Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
        if (document == null) {
            return;
        }
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8).replace("\r\n", "\n");
            if (!text.equals(document.getText())) {
                Runnable update = () -> {
                    document.setText(text);
                    document.markSaved();
                };
                if (ApplicationManager.getApplication() != null) {
                    ApplicationManager.getApplication().runWriteAction(update);
                } else {
                    update.run();
                }
            }
        } catch (IOException e) {
            // the document keeps its text
        }
    }
}
