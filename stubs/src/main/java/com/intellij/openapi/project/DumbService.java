// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.DumbService: indexing state of a project (here always smart).
package com.intellij.openapi.project;

public class DumbService {
    private final Project project;

    private DumbService(Project project) {
        this.project = project;
    }

    public static DumbService getInstance(Project project) {
        return new DumbService(project);
    }

    public void runWhenSmart(Runnable runnable) {
        runnable.run();
    }
}
