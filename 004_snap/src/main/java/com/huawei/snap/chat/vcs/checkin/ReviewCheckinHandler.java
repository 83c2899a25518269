/*
 * Runs an automatic code review of the files selected in the commit dialog when the checkin
 * setting enables it, without holding up the commit. beforeCheckin checks the setting and the
 * login, opens the chat tool window, makes a chat id and starts a cancellable background task,
 * then returns COMMIT at once. The task claims the project's shared ChatMessageManager by storing
 * the trigger time, the chat id and a cleared done flag. It then walks the project's changes and
 * reviews each supported file that is in the selection. The loop stops early on cancel, when
 * another run's chat id replaces this one, or when the manager is marked done.
 */
package com.huawei.snap.chat.vcs.checkin;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.service.ReviewService;
import com.huawei.snap.chat.settings.CheckinSetting;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.vcs.ui.ReviewCheckinPanel;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.CommitExecutor;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PairConsumer;

import java.util.Collection;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReviewCheckinHandler extends CheckinHandler {
    private static final Logger log = LoggerFactory.getLogger(ReviewCheckinHandler.class);

    private final Project myProject;
    private final CheckinProjectPanel myCheckinProjectPanel;
    private final CheckinSetting checkinSetting;


    /**
     * The constructor of ReviewCheckinHandler
     *
     * @param project            The project instance
     * @param checkinProjectPanel The Commit Changes Window
     */
    public ReviewCheckinHandler(@NotNull Project project, @NotNull CheckinProjectPanel checkinProjectPanel) {
        myProject = project;
        myCheckinProjectPanel = checkinProjectPanel;
        checkinSetting = CheckinSetting.getInstance();

    }


    /**
     * trigger code review before commit
     *
     * @param executor project executor
     * @param additionalDataConsumer dataConsumer
     * @return return result
     */
    @Override
    public ReturnResult beforeCheckin(@Nullable CommitExecutor executor, PairConsumer<Object, Object> additionalDataConsumer) {
        if (myProject == null) {
            return ReturnResult.CANCEL;
        }

        // With review before checkin off, the commit goes ahead whatever the login state.
        if (!checkinSetting.isReviewBeforeCheckin()) {
            return ReturnResult.COMMIT;
        }

        // Without a login the commit itself is cancelled, and a warning is shown under the plugin
        // name.
        if (!LoginService.getInstance().checkLogin(myProject)) {
            NotificationUtil.warn(myProject, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("login.required"), null);
            return ReturnResult.CANCEL;
        }

        ChatMessageUtil.showChatToolWindow(myProject);
        log.info("Review checkin begin.");

        ReviewService reviewService = ReviewService.getInstance(myProject);
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(myProject);
        // A random UUID with its dashes removed, which gives 32 hex characters. It names this run
        // in the shared manager, so a later run that stores its own id makes this run's loop stop.
        final String myChatId = UUID.randomUUID().toString().replaceAll("-", "");

        doReview(chatMessageManager, reviewService, myChatId);
        // The review only runs in the background, so its findings can never block or cancel this
        // commit.
        return ReturnResult.COMMIT;
    }

    /**
     * do code review logics
     *
     * @param chatMessageManager chatMessageManager
     * @param reviewService reviewService
     * @param myChatId myChatId
     */
    private void doReview(ChatMessageManager chatMessageManager, ReviewService reviewService, final String myChatId) {
        // The true argument makes the task cancellable, and a user cancel is seen through
        // indicator.isCanceled() in the review loop.
        ProgressManager.getInstance().run(new Task.Backgroundable(myProject, I18nBundle.message("code.review.action.text"), true) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // A true result means the review is skipped, and the task ends before it touches
                // the manager's id or flags.
                if (reviewService.checkReviewPrecondition(chatMessageManager)) {
                    return;
                }

                // These three must be set before startReview, because its loop compares myChatId
                // against the manager's id and stops once isDone is true. Resetting done clears
                // the flag left by an earlier run.
                chatMessageManager.setTriggerTime(System.currentTimeMillis());
                chatMessageManager.setMyChatId(myChatId);
                chatMessageManager.setDone(false);

                startReview(indicator, myChatId);
            }
        });
    }

    /**
     * start to review code change.
     *
     * @param indicator indicator
     * @param myChatId myChatId
     */
    private void startReview(@NotNull ProgressIndicator indicator, String myChatId) {
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(myProject);
        ReviewService reviewService = ReviewService.getInstance(myProject);

        if (myCheckinProjectPanel == null) {
            return;
        }

        // get selected files
        Collection<VirtualFile> selectVirtualFiles = myCheckinProjectPanel.getVirtualFiles();
        // get changes
        ChangeListManager changeListManager = ChangeListManager.getInstance(myProject);
        // This takes every change in the project, not only the ones being committed; the selection
        // filter comes later in the loop.
        Collection<Change> allChanges = changeListManager.getAllChanges();
        // The divisor counts all selected files, including ones later skipped for their extension.
        // If it is zero, contains never matches, so the division below never runs.
        int fileSize = selectVirtualFiles.size();
        int currentCount = 0;
        // review changes one by one
        for (Change change : allChanges) {
            // The check runs before each change, so at most one further change is reviewed after a
            // cancel or takeover.
            if (indicator.isCanceled() || !myChatId.equals(chatMessageManager.getMyChatId()) || chatMessageManager.isDone()) {
                reviewService.updateTaskStatus(chatMessageManager, myChatId);
                return;
            }

            VirtualFile file = change.getVirtualFile();
            // Changes with no current file, such as deleted files, and files whose extension the
            // service rejects are skipped and not counted.
            if (file == null || reviewService.isUnsupportedReviewFile(file.getExtension())) {
                continue;
            }

            if (selectVirtualFiles.contains(file)) {
                // The post-increment shows the share done before this file. For example, with 4
                // selected files the text reads 0, 25, 50 and 75 percent.
                indicator.setText(I18nBundle.message("review.progress.text", (currentCount++) * 100 / fileSize));
                reviewService.reviewChange(myProject, change, myChatId);
            }
        }

        // This is reached only when the loop runs through every change without an early stop.
        reviewService.updateTaskStatus(chatMessageManager, myChatId);
    }

    @Nullable
    @Override
    public RefreshableOnComponent getBeforeCheckinConfigurationPanel() {
        // Each call builds a new option panel for the commit dialog.
        return new ReviewCheckinPanel(myProject);
    }


}
