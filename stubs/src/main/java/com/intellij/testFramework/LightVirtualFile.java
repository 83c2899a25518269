// Stand-in for the IntelliJ Platform's com.intellij.testFramework.LightVirtualFile: a file kept in memory.
package com.intellij.testFramework;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

/** A file that lives in memory only. */
public class LightVirtualFile extends VirtualFile {
    private final String name;
    private byte[] content;
    private FileType fileType;
    private final long stamp = System.nanoTime();

    public LightVirtualFile(String name, byte[] content) {
        super(null);
        this.name = name;
        this.content = content == null ? new byte[0] : content;
    }

    public LightVirtualFile(String name, CharSequence text) {
        this(name, text.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return "/" + name;
    }

    @Override
    public String getPresentableUrl() {
        return getPath();
    }

    @Override
    public FileType getFileType() {
        return fileType != null ? fileType : super.getFileType();
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public VirtualFile getParent() {
        return null;
    }

    @Override
    public byte[] contentsToByteArray() {
        return content.clone();
    }

    @Override
    public void setBinaryContent(byte[] content) {
        this.content = content.clone();
    }

    @Override
    public InputStream getInputStream() {
        return new java.io.ByteArrayInputStream(content);
    }

    @Override
    public long getLength() {
        return content.length;
    }

    @Override
    public long getModificationStamp() {
        // Fixed at creation and not changed by setBinaryContent, whereas the IDE's stamp moves
        // with each content change.
        return stamp;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "LightVirtualFile: " + name;
    }
}
