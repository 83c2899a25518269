// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.FileChooserDescriptor: what a file chooser may choose.
package com.intellij.openapi.fileChooser;

import java.util.function.Predicate;

import com.intellij.openapi.vfs.VirtualFile;

public class FileChooserDescriptor {
    private final boolean chooseFiles;
    private final boolean chooseFolders;
    private final boolean chooseMultiple;
    private String title;
    private String description;
    private Predicate<VirtualFile> fileFilter = f -> true;

    /**
     * The jar flags are ignored here; the platform uses them for jar files.
     */
    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles,
        boolean chooseJarContents, boolean chooseMultiple) {
        this.chooseFiles = chooseFiles;
        this.chooseFolders = chooseFolders;
        this.chooseMultiple = chooseMultiple;
    }

    public FileChooserDescriptor withFileFilter(Predicate<VirtualFile> filter) {
        this.fileFilter = filter;
        return this;
    }

    public boolean isFileSelectable(VirtualFile file) {
        return file != null && (file.isDirectory() ? chooseFolders : chooseFiles && fileFilter.test(file));
    }

    public boolean isChooseFiles() {
        return chooseFiles;
    }

    public boolean isChooseFolders() {
        return chooseFolders;
    }

    public boolean isChooseMultiple() {
        return chooseMultiple;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Does nothing here; the platform uses it to show or hide file system roots.
     */
    public void setShowFileSystemRoots(boolean show) {
    }

    public void setForcedToUseIdeaFileChooser(boolean forced) {
    }
}
