// Stand-in for the IntelliJ Platform's com.intellij.testFramework.BinaryLightVirtualFile: binary content kept in memory.
package com.intellij.testFramework;

public class BinaryLightVirtualFile extends LightVirtualFile {
    public BinaryLightVirtualFile(String name, byte[] content) {
        super(name, content);
    }
}
