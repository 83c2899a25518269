// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VirtualFile: a file of the local file system.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import com.huawei.stubs.ide.FileKinds;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.UserDataHolderBase;

/** A file or folder on disk, found by path; two instances of one path are equal. */
public class VirtualFile extends UserDataHolderBase {
    private final Path path;
    /**
     * Always UTF-8 until set, while the platform takes a file's charset from its encoding
     * settings.
     */
    private Charset charset = StandardCharsets.UTF_8;

    protected VirtualFile(Path path) {
        this.path = path == null ? null : path.toAbsolutePath().normalize();
    }

    /** The file at a path (which need not exist yet). */
    public static VirtualFile of(Path path) {
        return new VirtualFile(path);
    }

    public String getName() {
        Path name = path.getFileName();
        return name == null ? path.toString() : name.toString();
    }

    public String getNameWithoutExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    public String getPath() {
        return path.toString().replace(File.separatorChar, '/');
    }

    public String getCanonicalPath() {
        return getPath();
    }

    public String getPresentableUrl() {
        return path.toString();
    }

    public String getUrl() {
        return "file://" + getPath();
    }

    public FileType getFileType() {
        return FileKinds.fileType(getName());
    }

    public boolean exists() {
        return Files.exists(path);
    }

    public boolean isValid() {
        return exists();
    }

    public boolean isDirectory() {
        return Files.isDirectory(path);
    }

    public VirtualFile getParent() {
        Path parent = path.getParent();
        return parent == null ? null : new VirtualFile(parent);
    }

    public VirtualFile[] getChildren() {
        if (!isDirectory()) {
            return new VirtualFile[0];
        }
        try (java.util.stream.Stream<Path> list = Files.list(path)) {
            return list.sorted().map(VirtualFile::new).toArray(VirtualFile[]::new);
        } catch (IOException e) {
            return new VirtualFile[0];
        }
    }

    public VirtualFile findChild(String name) {
        Path child = path.resolve(name);
        return Files.exists(child) ? new VirtualFile(child) : null;
    }

    public VirtualFile findFileByRelativePath(String relativePath) {
        Path child = path.resolve(relativePath.startsWith("/") ? relativePath.substring(1) : relativePath);
        return Files.exists(child) ? new VirtualFile(child) : null;
    }

    public VirtualFile createChildData(Object requestor, String name) throws IOException {
        Path child = path.resolve(name);
        // as the IDE's VFS does: the vfs.asyncListener extensions prepare for the event, and apply after it
        java.util.List<AsyncFileListener.ChangeApplier> appliers = new java.util.ArrayList<>();
        for (Object listener : com.huawei.stubs.ide.PluginRegistry.getInstance()
            .getExtensionInstances("com.intellij.vfs.asyncListener")) {
            AsyncFileListener.ChangeApplier applier = ((AsyncFileListener) listener).prepareChange(
                java.util.List.of(new com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent(requestor, this, name)));
            if (applier != null) {
                appliers.add(applier);
            }
        }
        // An existing file is kept here, where the platform throws an IOException.
        if (!Files.exists(child)) {
            Files.createFile(child);
        }
        LocalFileSystem.getInstance().created(child);
        appliers.forEach(AsyncFileListener.ChangeApplier::afterVfsChange);
        return new VirtualFile(child);
    }

    /**
     * An existing folder is reused instead of failing, and no VFS events are sent for it.
     */
    public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
        return new VirtualFile(Files.createDirectories(path.resolve(name)));
    }

    public byte[] contentsToByteArray() throws IOException {
        return Files.readAllBytes(path);
    }

    /**
     * Writes straight to disk without sending any VFS events to listeners.
     */
    public void setBinaryContent(byte[] content) throws IOException {
        Files.write(path, content);
    }

    public InputStream getInputStream() throws IOException {
        return Files.newInputStream(path);
    }

    public long getLength() {
        try {
            return Files.size(path);
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Gives the file's modification time in milliseconds, or 0 when it can't be read, while the
     * platform's stamp is a change counter.
     */
    public long getModificationStamp() {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    public long getTimeStamp() {
        return getModificationStamp();
    }

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    /**
     * This object keeps the old path after the move, and no property change event is sent.
     */
    public void rename(Object requestor, String newName) throws IOException {
        Files.move(path, path.resolveSibling(newName));
    }

    public boolean isWritable() {
        return Files.isWritable(path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VirtualFile && o.getClass() == getClass() && Objects.equals(path, ((VirtualFile) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }

    @Override
    public String toString() {
        return "file://" + getPath();
    }
}
