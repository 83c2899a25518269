// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.DaemonCodeAnalyzer: the background highlighting of open files.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.application.ApplicationManager;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.messages.Topic;

/** Highlighting passes; restart runs them again, which here only tells the daemon listeners that they finished. */
public class DaemonCodeAnalyzer {
    public static final Topic<DaemonListener> DAEMON_EVENT_TOPIC = new Topic<>("DAEMON_EVENT_TOPIC", DaemonListener.class);

    private final Project project;

    protected DaemonCodeAnalyzer(Project project) {
        this.project = project;
    }

    public static DaemonCodeAnalyzer getInstance(Project project) {
        return new DaemonCodeAnalyzer(project);
    }

    public void restart() {
        com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater(
            () -> project.getMessageBus().syncPublisher(DAEMON_EVENT_TOPIC).daemonFinished());
    }

    public void restart(PsiFile file) {
        restart();
    }

    /** Told when highlighting passes finish. */
    public interface DaemonListener {
        default void daemonFinished() {
        }
    }
}
