// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.CheckinProjectPanel: the commit dialog's view of the files to commit.
package com.intellij.openapi.vcs;

import java.util.Collection;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface CheckinProjectPanel {
    Project getProject();

    Collection<VirtualFile> getVirtualFiles();
}
