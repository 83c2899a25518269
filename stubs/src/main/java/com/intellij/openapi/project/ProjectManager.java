// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.ProjectManager: the open projects.
package com.intellij.openapi.project;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.huawei.stubs.ide.ApplicationImpl;
import com.huawei.stubs.ide.MessageBusImpl;
import com.huawei.stubs.ide.ProjectImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.Topic;

/** Keeps the open projects; the host opens and closes them. */
public class ProjectManager {
    public static final Topic<ProjectManagerListener> TOPIC = new Topic<>("Project open and close events", ProjectManagerListener.class);

    private static final ProjectManager INSTANCE = new ProjectManager();

    private final List<Project> openProjects = new CopyOnWriteArrayList<>();
    private Project defaultProject;

    public static ProjectManager getInstance() {
        return INSTANCE;
    }

    public Project[] getOpenProjects() {
        return openProjects.toArray(new Project[0]);
    }

    public synchronized Project getDefaultProject() {
        if (defaultProject == null) {
            defaultProject = new ProjectImpl(Paths.get(System.getProperty("user.home")), appBus());
        }
        return defaultProject;
    }

    /** Opens a project over a folder. */
    public Project loadAndOpenProject(Path folder) {
        ProjectImpl project = new ProjectImpl(folder, appBus());
        openProjects.add(project);
        // the VFS's first look at the project's files
        com.intellij.openapi.vfs.LocalFileSystem.getInstance().refresh(false);
        return project;
    }

    /** Closes a project: tells the listeners, then disposes its services. */
    public boolean closeProject(Project project) {
        ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).projectClosing(project);
        openProjects.remove(project);
        if (project instanceof ProjectImpl) {
            com.intellij.openapi.util.Disposer.dispose(project);
        }
        return true;
    }

    private static MessageBusImpl appBus() {
        return (MessageBusImpl) ((ApplicationImpl) ApplicationManager.getApplication()).getMessageBus();
    }
}
