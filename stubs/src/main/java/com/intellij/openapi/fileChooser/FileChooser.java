// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.FileChooser: lets the user choose files (a Swing file chooser; none when headless).
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.application.ApplicationManager;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Arrays;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** A Swing file chooser started in the project folder; with no display nothing is chosen. */
public final class FileChooser {
    private FileChooser() {
    }

    public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
        VirtualFile[] files = chooseFiles(descriptor, project, toSelect);
        return files.length == 0 ? null : files[0];
    }

    public static VirtualFile[] chooseFiles(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
        if (GraphicsEnvironment.isHeadless()) {
            return new VirtualFile[0];
        }
        VirtualFile[][] result = {new VirtualFile[0]};
        Runnable show = () -> {
            javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(toSelect != null ? toSelect.getPath()
                : project == null ? null : project.getBasePath());
            chooser.setDialogTitle(descriptor.getTitle());
            chooser.setMultiSelectionEnabled(descriptor.isChooseMultiple());
            chooser.setFileSelectionMode(descriptor.isChooseFolders() ? descriptor.isChooseFiles()
                ? javax.swing.JFileChooser.FILES_AND_DIRECTORIES : javax.swing.JFileChooser.DIRECTORIES_ONLY
                : javax.swing.JFileChooser.FILES_ONLY);
            if (chooser.showOpenDialog(null) == javax.swing.JFileChooser.APPROVE_OPTION) {
                File[] chosen = descriptor.isChooseMultiple() ? chooser.getSelectedFiles() : new File[] {chooser.getSelectedFile()};
                // Unselectable files are dropped after the dialog closes, so choosing only such
                // files returns an empty array; the platform's dialog keeps them from being
                // chosen.
                result[0] = Arrays.stream(chosen).map(f -> VirtualFile.of(f.toPath()))
                    .filter(descriptor::isFileSelectable).toArray(VirtualFile[]::new);
            }
        };
        com.intellij.openapi.application.ApplicationManager.getApplication().invokeAndWait(show);
        return result[0];
    }
}
