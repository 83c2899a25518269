package com.huawei.snap.chat.vcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.huawei.codeelf.common.model.ActionIdEnum;
import com.huawei.snap.chat.ChatTestHost;
import com.huawei.snap.chat.action.CodeReviewAction;
import com.huawei.snap.chat.settings.CheckinSetting;
import com.huawei.snap.chat.vcs.checkin.ReviewCheckinHandlerFactory;
import com.huawei.stubs.ide.GitRunner;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Code review: after login, reviewing a file (the review action) and a commit (the check-in handler with review before
 * check-in on) puts the review service's comments on the chat page.
 */
class CodeReviewTest {
    @Test
    void reviewOfAFileAndOfACommitAnswersTheComments(@TempDir Path projectDir) throws Exception {
        Files.writeString(projectDir.resolve("Main.java"), "class Main {\n    void run() {\n        System.out.println(1);\n    }\n}\n");
        Files.writeString(projectDir.resolve("Util.java"), "class Util {\n}\n");
        for (String[] git : new String[][] {{"init", "-q"}, {"add", "."},
            {"-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "-m", "first"}}) {
            assertEquals(0, GitRunner.run(projectDir.toString(), git).exitCode);
        }
        Files.writeString(projectDir.resolve("Util.java"),
            "class Util {\n    void f() {\n        try { g(); } catch (Exception e) {}\n    }\n}\n");
        try (ChatTestHost chat = ChatTestHost.startLoggedIn(projectDir)) {
            // the review action is put in its menu at start-up by the editions that have it; this host does the same
            chat.runInPlugin(RegisterReviewAction.class);
            // positions in the output text (execute answers a byte count, which the comments' own text outruns)
            int before = chat.output().length();
            chat.execute("action code.chat.codeReview Main.java project-view");
            assertNotNull(chat.awaitPage(before, "Main.java/3", "Console output in code"), chat.output().substring(before));
            assertNotNull(chat.awaitPage(before, "\"type\":\"responseDone\""), chat.output().substring(before));

            before = chat.output().length();
            assertEquals("COMMIT", chat.runInPlugin(CommitWithReview.class));
            assertNotNull(chat.awaitPage(before, "Util.java/3", "The exception is caught and dropped"),
                chat.output().substring(before));
        }
    }

    /** Runs inside the plug-in's class loader: registers the review action under its id. */
    public static class RegisterReviewAction implements Callable<Object> {
        @Override
        public Object call() {
            ActionManager.getInstance().registerAction(ActionIdEnum.CODE_REVIEW_ACTION_ID.getType(), new CodeReviewAction());
            return null;
        }
    }

    /** Runs inside the plug-in's class loader: commits the changed Util.java with review before check-in on. */
    public static class CommitWithReview implements Callable<String> {
        @Override
        public String call() {
            Project project = ProjectManager.getInstance().getOpenProjects()[0];
            VirtualFile util = LocalFileSystem.getInstance().findFileByPath(project.getBasePath() + "/Util.java");
            CheckinProjectPanel panel = new CheckinProjectPanel() {
                @Override
                public Project getProject() {
                    return project;
                }

                @Override
                public Collection<VirtualFile> getVirtualFiles() {
                    return List.of(util);
                }
            };
            CheckinSetting.getInstance().setReviewBeforeCheckin(true);
            try {
                return new ReviewCheckinHandlerFactory().createHandler(panel, null).beforeCheckin(null, null).name();
            } finally {
                CheckinSetting.getInstance().setReviewBeforeCheckin(false);
            }
        }
    }
}
