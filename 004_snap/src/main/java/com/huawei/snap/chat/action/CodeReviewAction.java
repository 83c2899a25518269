/*
 * Reviews every file under the selected file or directory, either at once in a cancellable
 * background task or, when the delay.schedule.code.review setting is true, on a single-thread
 * scheduler at a random time between 01:00:00 and 01:29:59 local time. A fresh chat id is stored
 * in ChatMessageManager before each run; the review loop checks it per file and stops once another
 * run has replaced it, the indicator is cancelled, or the manager reports done. The loop sets done
 * to false when it starts, and update disables the action while the manager is initialised and not
 * done.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.review.ReviewComment;
import com.huawei.snap.chat.service.ReviewService;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.CodeChatBundle;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reviews the code of the selected file or directory, optionally delayed to a scheduled night-time window
 */
public class CodeReviewAction extends MyAnAction {
    private static final Logger log = LoggerFactory.getLogger(CodeReviewAction.class);
    /**
     * One worker thread, so delayed reviews run one after another in order of their start time.
     */
    private static final ScheduledExecutorService SCHEDULED_THREAD_POOL = new ScheduledThreadPoolExecutor(1);
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Delayed reviews start in the hour from 01:00, and the loop stops taking new files after
     * 05:55.
     */
    private static final int REVIEW_START_HOUR = 1;
    private static final int REVIEW_END_HOUR = 5;
    private static final int REVIEW_END_MINUTE = 55;

    public CodeReviewAction() {
        super(I18nBundle.message("code.review.action.text"));
    }

    @Override
    public void beforeActionPerformedUpdate(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        // Opens the chat tool window before the action runs if the chat webview has not been
        // initialised yet.
        boolean isChatWebviewInit = ChatMessageManager.getInstance(project).isInit();
        if (!isChatWebviewInit) {
            ChatMessageUtil.showChatToolWindow(e.getProject());
        }
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        VirtualFile file = CommonDataKeys.VIRTUAL_FILE.getData(event.getDataContext());
        if (file == null) {
            return;
        }
        // Without a login the user gets a tip with a login action, and no task is created.
        if (!LoginService.getInstance().checkLogin(project)) {
            NotificationAction action = LoginStatusChangedHandler
                    .getNotificationAction(project, I18nBundle.message("login.quick.title"));
            LoginService.getInstance().showLoginTip(project, I18nBundle.message("login.chat.tip.info",
                            PluginInfoUtils.getPluginName()), action);
            return;
        }

        final ReviewService reviewService = ReviewService.getInstance(project);
        ChatMessageUtil.showChatToolWindow(project);
        log.info("create review task,file path is {}", file.getPath());
        ProgressManager.getInstance()
                .run(
                        new Task.Backgroundable(
                                project,
                                I18nBundle.message("code.review.action.text")
                                        + ":"
                                        + file.getPath(),
                                true) {
                            @Override
                            public void run(@NotNull ProgressIndicator indicator) {
                                indicator.setIndeterminate(true);
                                ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
                                // A true result from checkReviewPrecondition ends the task before
                                // any chat id or trigger time is set.
                                if (reviewService.checkReviewPrecondition(chatMessageManager)) {
                                    return;
                                }
                                // Dashless random UUID for this run; review compares it with the
                                // manager's current id on every file and stops once a later run
                                // has overwritten it.
                                String myChatId = UUID.randomUUID().toString().replaceAll("-", "");
                                chatMessageManager.setTriggerTime(System.currentTimeMillis());
                                chatMessageManager.setMyChatId(myChatId);

                                // The same setting is read again inside review to enforce the
                                // 05:55 cutoff.
                                if (Boolean.TRUE.toString()
                                        .equalsIgnoreCase(CodeChatBundle.get("delay.schedule.code.review"))) {
                                    delayStartReview(project, file, myChatId);
                                } else {
                                    review(file, project, indicator, myChatId);
                                }
                            }
                        });
    }

    /**
     * Tells the user the review is postponed and schedules review for the next night-time slot on
     * the shared scheduler.
     */
    private void delayStartReview(Project project, VirtualFile file, String myChatId) {
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        LocalDateTime taskTime = calculateNextReviewTime();
        Duration duration = Duration.between(LocalDateTime.now(), taskTime);
        // Whole seconds until the target: 14:20:00 now and a target of 01:12:30 tomorrow gives
        // 39150 seconds.
        long delay = duration.getSeconds();
        log.info("The review task will start at {}. " +
                "Start after {} seconds: ", DATE_FORMAT.format(taskTime), delay);
        chatMessageManager.notificationErrorMessage(null, I18nBundle
                .message("review.delay.text", file.getPath()), I18nBundle
                .message("code.review.action.text"), true);
        SCHEDULED_THREAD_POOL.schedule(() -> {
                    // Runs on the scheduler thread with no progress indicator, so only the chat id
                    // and done checks can stop it.
                    review(file, project, null, myChatId);
                },
                delay, TimeUnit.SECONDS);
    }

    /**
     * Computes the next 01:mm:ss slot with a random minute and second, today or tomorrow depending
     * on the current hour.
     */
    private LocalDateTime calculateNextReviewTime() {
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        calendar.set(Calendar.HOUR_OF_DAY, REVIEW_START_HOUR);
        try {
            SecureRandom secureRandom = SecureRandom.getInstanceStrong();
            // Minute 0 to 29 and second 0 to 59 spread starts over the half hour after 01:00; if
            // no strong algorithm exists the current minute and second stay, and milliseconds are
            // never reset.
            calendar.set(Calendar.MINUTE, secureRandom.nextInt(30));
            calendar.set(Calendar.SECOND, secureRandom.nextInt(60));
        } catch (NoSuchAlgorithmException e) {
            log.error("Set random time fail: {}", e.getMessage());
        }
        // If the current time is after 01:00, set the time to the next day
        if (currentHour >= REVIEW_START_HOUR) {
            // Only hour 0 skips this, so a trigger at 00:40 runs later that same night while one
            // at 14:20 runs tomorrow.
            calendar.add(Calendar.DATE, 1);
        }
        // Converts through the system zone so the result is comparable with LocalDateTime.now()
        // used for the delay.
        return calendar.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    /**
     * Sends every supported file under selectFile to ReviewService one by one, checking for
     * cancellation and the night cutoff before each file, then updates the task status.
     */
    private void review(VirtualFile selectFile, Project project, ProgressIndicator indicator, String myChatId) {
        log.info("review task start");
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        List<VirtualFile> allFiles = FileUtils.getAllFiles(selectFile);
        String delayReviewFlag = CodeChatBundle.get("delay.schedule.code.review");
        boolean isValidFile = false;
        final ReviewService reviewService = ReviewService.getInstance(project);
        int fileSize = allFiles.size();
        int currentCount = 0;
        // Marks the manager busy; this disables the action in update, and the loop keeps going
        // only while nothing sets done again.
        chatMessageManager.setDone(false);
        // A missing or non-numeric review.max.file.size parses to 0, under which any file whose
        // size exceeds 0 is skipped.
        long maxFileSize = NumberUtils.toLong(CodeChatBundle.get("review.max.file.size"), 0);
        for (VirtualFile file : allFiles) {
            // Stops when the user cancels, when a newer run has replaced the chat id, or when the
            // manager has been marked done.
            if ((indicator != null && indicator.isCanceled())
                    || !myChatId.equals(chatMessageManager.getMyChatId())
                    || chatMessageManager.isDone()) {
                log.info("The review task is canceled.");
                reviewService.updateTaskStatus(chatMessageManager, myChatId);
                return;
            }
            String fileExtension = file.getExtension();
            if (reviewService.isUnsupportedReviewFile(fileExtension) || FileUtils.getFileSize(file) > maxFileSize) {
                log.warn("Review is not supported for this {}.", file.getName());
                continue;
            }
            if (Boolean.TRUE.toString().equalsIgnoreCase(delayReviewFlag)) {
                LocalTime currentTime = LocalTime.now();
                LocalTime fiveFifty = LocalTime.of(REVIEW_END_HOUR, REVIEW_END_MINUTE);
                // In delayed mode the run ends once local time passes 05:55; the check is per
                // file, so a file already being reviewed is not interrupted.
                if (currentTime.isAfter(fiveFifty)) {
                    reviewService.updateTaskStatus(chatMessageManager, myChatId);
                    return;
                }
            }
            isValidFile = true;
            if (indicator != null) {
                // Share of files started before this one: with 4 files the texts read 0, 25, 50
                // and 75; skipped files still count in fileSize but do not advance currentCount.
                indicator.setText(I18nBundle.message("review.progress.text", currentCount++ * 100 / fileSize));
            }
            List<Callable<List<ReviewComment>>> reviewTasks = reviewService.createAllFileReviewTask(project, file);
            reviewService.executeReviewTask(project, file, reviewTasks, myChatId);
        }
        // Reached after the whole list, whether or not any file was reviewed.
        reviewService.updateTaskStatus(chatMessageManager, myChatId);
        // Shown when every file was skipped as unsupported or oversized, and also when the file
        // list is empty.
        if (!isValidFile) {
            chatMessageManager.notificationErrorMessage(null, I18nBundle
                    .message("unsupport.review.file"), I18nBundle
                    .message("code.review.action.text"), true);
        }
        log.info("review task finish");
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        // Greys out the action while an initialised chat manager is not done; this method never
        // re-enables it.
        if (chatMessageManager.isInit() && !chatMessageManager.isDone()) {
            e.getPresentation().setEnabled(false);
        }
    }
}
