// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.FileSaverDescriptor: what a save dialog may save.
package com.intellij.openapi.fileChooser;

public class FileSaverDescriptor extends FileChooserDescriptor {
    private final String[] extensions;

    public FileSaverDescriptor(String title, String description, String... extensions) {
        super(true, false, false, false, false, false);
        setTitle(title);
        setDescription(description);
        this.extensions = extensions;
    }

    public String[] getFileExtensions() {
        return extensions;
    }
}
