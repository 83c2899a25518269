// Stand-in internals for the IntelliJ Platform: a project over a folder.
package com.huawei.stubs.ide;

import java.io.File;
import java.nio.file.Path;

import com.intellij.openapi.extensions.ExtensionsArea;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBus;

/** A project over a folder: its services, message bus and user data. */
public final class ProjectImpl extends UserDataHolderBase implements Project {
    private final Path basePath;
    private final ServiceContainer services = new ServiceContainer(this);
    private final MessageBusImpl messageBus;
    private final ExtensionsArea extensionsArea = new ExtensionsArea();
    private volatile boolean disposed;

    public ProjectImpl(Path basePath, MessageBusImpl parentBus) {
        this.basePath = basePath.toAbsolutePath().normalize();
        this.messageBus = new MessageBusImpl(this, parentBus);
    }

    @Override
    public VirtualFile getBaseDir() {
        return LocalFileSystem.getInstance().findFileByPath(getBasePath());
    }

    @Override
    public String getBasePath() {
        return basePath.toString().replace(File.separatorChar, '/');
    }

    @Override
    public String getName() {
        // The name is the folder's last path segment, or the whole path for a filesystem root; the
        // platform itself may instead use a name stored in the project's settings.
        Path name = basePath.getFileName();
        return name == null ? basePath.toString() : name.toString();
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return services.getService(serviceClass);
    }

    @Override
    public MessageBus getMessageBus() {
        return messageBus;
    }

    @Override
    public ExtensionsArea getExtensionArea() {
        return extensionsArea;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        services.disposeAll();
        messageBus.dispose();
        disposed = true;
    }

    @Override
    public String toString() {
        return "Project(" + getBasePath() + ")";
    }
}
