// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.PathChooserDialog: a dialog choosing paths.
package com.intellij.openapi.fileChooser;

import com.intellij.util.Consumer;
import java.util.List;

import com.intellij.openapi.vfs.VirtualFile;

public interface PathChooserDialog {
    void choose(VirtualFile toSelect, java.util.function.Consumer<? super List<VirtualFile>> callback);
}
