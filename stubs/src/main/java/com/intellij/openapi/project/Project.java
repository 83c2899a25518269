// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.Project: a project over a folder.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

public interface Project extends ComponentManager, UserDataHolder {
    VirtualFile getBaseDir();

    String getBasePath();

    String getName();
}
