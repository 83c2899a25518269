/*
 * Checks the check-in handler in both states of the review-before-check-in setting, with no user
 * logged in. Inside the plug-in, Commit builds one handler over a panel of an opened editor's
 * project and calls beforeCheckin twice, switching the setting off and then on. It returns both
 * results by name. The test expects the commit to go ahead when review is off and to be cancelled
 * when it is on.
 */
package com.huawei.snap.chat.vcs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.snap.chat.inline.InlineJobsHost;
import com.huawei.snap.chat.settings.CheckinSetting;
import com.huawei.snap.chat.vcs.checkin.ReviewCheckinHandlerFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * The review check-in handler leaves commits alone while review before check-in is off, and while it is on
 * a logged-out user's commit is stopped with the login message.
 */
class ReviewCheckinHandlerTest {
    @Test
    void loggedOutCommitIsStoppedOnlyWhenReviewIsOn() throws Exception {
        // InlineJobsHost runs Commit inside the plug-in and hands back its map of result names.
        Map<String, Object> result = InlineJobsHost.run(Commit.class);
        assertEquals("COMMIT", result.get("reviewOff"));
        assertEquals("CANCEL", result.get("reviewOn"));
    }

    /** Runs inside the plug-in's class loader. */
    public static class Commit implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Editor editor = InlineJobsHost.openEditor("Main.java", "class Main {}\n");
            Project project = editor.getProject();
            // The panel provides only the project and an empty file list.
            CheckinProjectPanel panel = new CheckinProjectPanel() {
                @Override
                public Project getProject() {
                    return project;
                }

                @Override
                public Collection<VirtualFile> getVirtualFiles() {
                    return List.of();
                }
            };
            // One handler serves both calls, so the setting is read at each beforeCheckin call
            // rather than when the handler is created.
            CheckinHandler handler = new ReviewCheckinHandlerFactory().createHandler(panel, null);
            Map<String, Object> result = new HashMap<>();
            // The setting is changed between the calls; the result names are those of
            // beforeCheckin's returned enum, here COMMIT or CANCEL.
            CheckinSetting.getInstance().setReviewBeforeCheckin(false);
            result.put("reviewOff", handler.beforeCheckin(null, null).name());
            CheckinSetting.getInstance().setReviewBeforeCheckin(true);
            result.put("reviewOn", handler.beforeCheckin(null, null).name());
            return result;
        }
    }
}
