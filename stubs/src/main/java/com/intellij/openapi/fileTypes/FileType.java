// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.FileType: a file type.
package com.intellij.openapi.fileTypes;

public interface FileType {
    String getName();
}
