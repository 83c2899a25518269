// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.FileChooserFactory: makes file choosers.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.application.ApplicationManager;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;

public class FileChooserFactory {
    private static final FileChooserFactory INSTANCE = new FileChooserFactory();

    public static FileChooserFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The parent component is not used here; the platform places the chooser dialog relative to
     * it.
     */
    public PathChooserDialog createPathChooser(FileChooserDescriptor descriptor, Project project, Component parent) {
        return (toSelect, callback) -> {
            VirtualFile[] files = FileChooser.chooseFiles(descriptor, project, toSelect);
            if (files.length > 0) {
                callback.accept(Arrays.asList(files));
            }
        };
    }

    public FileSaverDialog createSaveFileDialog(FileSaverDescriptor descriptor, Project project) {
        return new FileSaverDialog() {
            @Override
            public VirtualFileWrapper save(String fileName) {
                return save(project == null ? null : Paths.get(project.getBasePath()), fileName);
            }

            @Override
            public VirtualFileWrapper save(Path baseDir, String fileName) {
                if (GraphicsEnvironment.isHeadless()) {
                    return null;
                }
                // The descriptor's file extensions are not applied: there is no filter, and no
                // extension is added to the chosen name. The platform's save dialog filters by
                // those extensions.
                File[] chosen = new File[1];
                com.intellij.openapi.application.ApplicationManager.getApplication().invokeAndWait(() -> {
                    javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(baseDir == null ? null : baseDir.toFile());
                    chooser.setDialogTitle(descriptor.getTitle());
                    if (fileName != null) {
                        chooser.setSelectedFile(new File(baseDir == null ? new File(".") : baseDir.toFile(), fileName));
                    }
                    if (chooser.showSaveDialog(null) == javax.swing.JFileChooser.APPROVE_OPTION) {
                        chosen[0] = chooser.getSelectedFile();
                    }
                });
                return chosen[0] == null ? null : new VirtualFileWrapper(chosen[0]);
            }
        };
    }
}
