/*
 * Reviews every locally changed file as one chat task. actionPerformed checks the login, copies
 * the current change list, opens the chat window and starts a cancellable background task. That
 * task stamps a fresh chat id, the trigger time and a not-done flag on the ChatMessageManager. It
 * then hands supported files one at a time to ReviewService, and finally reports the task status.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.service.ReviewService;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Incremental code review (action id code.chat.diffCodeReview, registered at start-up by
 * ChatStartupActivity): reviews the files with local changes one by one, like the check-in review.
 */
public class DiffCodeReviewAction extends MyAnAction {
    private static final Logger log = LoggerFactory.getLogger(DiffCodeReviewAction.class);

    public DiffCodeReviewAction() {
        super(I18nBundle.message("code.review.action.text"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) {
            return;
        }
        // Without a login no task is created.
        if (!LoginService.getInstance().checkLogin(project)) {
            return;
        }
        // The change list is copied before the task starts, so the loop works on the changes
        // present at click time.
        List<Change> changes = new ArrayList<>(ChangeListManager.getInstance(project).getAllChanges());
        ReviewService reviewService = ReviewService.getInstance(project);
        ChatMessageUtil.showChatToolWindow(project);
        ProgressManager.getInstance().run(new Task.Backgroundable(project,
            I18nBundle.message("code.review.action.text"), true) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
                // A true result stops the task before any state on the manager is touched.
                if (reviewService.checkReviewPrecondition(chatMessageManager)) {
                    return;
                }
                // A random UUID without dashes, 32 hex characters, identifies this review run.
                String myChatId = UUID.randomUUID().toString().replaceAll("-", "");
                chatMessageManager.setTriggerTime(System.currentTimeMillis());
                chatMessageManager.setMyChatId(myChatId);
                chatMessageManager.setDone(false);
                for (Change change : changes) {
                    // The loop ends when the user cancels, when another run has replaced the chat
                    // id, or when the manager is marked done.
                    if (indicator.isCanceled() || !myChatId.equals(chatMessageManager.getMyChatId())
                        || chatMessageManager.isDone()) {
                        break;
                    }
                    // Changes with no virtual file, or with an extension that ReviewService
                    // rejects, are skipped.
                    if (change.getVirtualFile() == null
                        || reviewService.isUnsupportedReviewFile(change.getVirtualFile().getExtension())) {
                        continue;
                    }
                    log.info("review change of {}", change.getVirtualFile().getPath());
                    reviewService.reviewChange(project, change, myChatId);
                }
                // Runs after the loop however it ended, cancelled or not.
                reviewService.updateTaskStatus(chatMessageManager, myChatId);
            }
        });
    }
}
