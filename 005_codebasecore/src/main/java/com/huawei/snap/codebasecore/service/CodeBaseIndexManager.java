/*
 * Runs the per-project lifecycle of local code indexing. At startup, init checks for git info up
 * to three times, 10 seconds apart, and then calls initTask, which prepares the codebase and then
 * calls executeIndexManagement. When auto update is on, executeIndexManagement starts a Timer that
 * runs an index pass every five minutes. Index progress comes back through progressFunction into
 * updateCodebaseProgress, which fills in the shared codebasePushTask and emits it on
 * codebasePushTaskPublishSubject. dispose stops the timer, and disposeWhileProjectClosing also
 * destroys codebaseCoreManager.
 */
package com.huawei.snap.codebasecore.service;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.GitInfo;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codemate.codebase.CodeIndexManager;
import com.huawei.codemate.codebase.api.model.IndexProgress;
import com.huawei.snap.codebasecore.model.CodeBasePushTask;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * local 代码索引管理
 */
public class CodeBaseIndexManager implements Disposable {

    private static final Logger log = LoggerFactory.getLogger(CodeBaseIndexManager.class);
    private Project project;
    /**
     * 1000 * 60 * 5 = 300,000 ms, which is five minutes. It is the Timer period between scheduled
     * index passes.
     */
    private static final long INDEX_DELAY = 1000 * 60 * 5;
    private Timer timer;
    public Timer checkGitBranchTimer;
    public JSONObject codebaseBranchInfo;

    private TimerTask task;
    public boolean codebaseEnable;
    public boolean codebaseIndexesStatus;

    public PublishSubject<CodeBasePushTask> codebasePushTaskPublishSubject = PublishSubject.create();
    public CodeBasePushTask codebasePushTask = new CodeBasePushTask();
    public CodeIndexManager codebaseCoreManager;

    /**
     * Attempts are numbered 0, 1 and 2, so git info is checked three times in all before initTask
     * runs anyway.
     */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_INTERVAL_SECONDS = 10;

    /**
     * CodeBaseIndexManager
     *
     * @param project project
     */
    public CodeBaseIndexManager(Project project) {
        this.project = project;
    }

    /**
     * getInstance
     *
     * @param project project
     * @return CodeBaseIndexManager
     */
    public static CodeBaseIndexManager getInstance(Project project) {
        return project.getService(CodeBaseIndexManager.class);
    }

    /**
     * 执行index的上传
     */
    public void executeIndexManagement() {
        // Cancels any earlier timer first, so that calling this again does not leave two schedules
        // running.
        dispose();
        // With auto update off, no timer is created. An index that is still INDEXING is resumed
        // once, immediately.
        if (!codebasePushTask.isLocalIndexAutoUpdate()) {
            if ("INDEXING".equalsIgnoreCase(codebasePushTask.getIndexStatus())) {
                CodeBaseService.getInstance().executeIndexManagement(this.project, true);
            }
            return;
        }
        timer = new Timer();
        log.info("[codebase] start to schedule codebase");
        // The first run comes 10 seconds after scheduling, and later runs come every INDEX_DELAY.
        // Each run checks the limit and reads the enabled flag again, so turning the codebase off
        // stops indexing passes without cancelling the timer.
        this.timer.schedule(task = new TimerTask() {
            @Override
            public void run() {
                CodeBaseService.getInstance().checkOverLimit(project);
                boolean localIndexAutoUpdate = CodeBaseService.getInstance().isCodeBaseEnabled(project);
                if (localIndexAutoUpdate) {
                    CodeBaseService.getInstance().executeIndexManagement(project, true);
                }
            }
        }, 10 * 1000, INDEX_DELAY);
    }

    @Override
    public void dispose() {
        if (this.timer != null) {
            log.info("[codebase] start to dispose codebase schedule task");
            this.task.cancel();
            this.timer.cancel();
            this.timer.purge();
            log.info("[codebase] end to dispose codebase schedule task");
        }
    }

    public void disposeWhileProjectClosing() {
        dispose();
        if (ObjectUtils.isNotEmpty(codebaseCoreManager)) {
            log.info("[codebase] start to destroy codeIndexManager fileIndexTask");
            codebaseCoreManager.destroy();
        }
    }

    /**
     * Adapts updateCodebaseProgress to the Function shape. It always returns null, because Void
     * has no other value.
     */
    public Function<IndexProgress,Void> progressFunction = indexProgress -> {
        //更新任务栏并推送消息到前端
        updateCodebaseProgress(indexProgress);
        return null;
    };

    /**
     * Serialises progress updates, because each update changes the shared codebasePushTask and its
     * file list before emitting it.
     */
    private final ReentrantLock lock=new ReentrantLock();
    /**
     * 更新codebaseProgress进度
     *
     * @param indexProgress indexProgress
     */
    public void updateCodebaseProgress(IndexProgress indexProgress) {
            lock.lock();
            try {
                // A null or empty progress object emits nothing. The finally block still releases
                // the lock.
                if (ObjectUtils.isEmpty(indexProgress)) {
                    return;
                }
                // 获取前端所需要的进度相关参数
                String indexedFile = indexProgress.getIndexedFile();
                float progress = indexProgress.getProgress();
                int totalFileCount = indexProgress.getTotalFileCount();
                int indexFileCount = indexProgress.getIndexedFileCount();
                String taskStatus = indexProgress.getStatus();
                String taskLog = CodeBaseIndexManager.changeErrorMessage(indexProgress.getError());
                String codebaseId = indexProgress.getCodebaseId();

                List<String> fileList = codebasePushTask.getFileList();
                if (ObjectUtils.isEmpty(fileList)) {
                    fileList  = new ArrayList<>();
                }

                // Keeps at most the 10 most recent distinct file names. For example, with 10
                // entries, a new file drops entry 0 and is appended, so the list holds 10 again. A
                // name that is already present is not added again.
                if (ObjectUtils.isNotEmpty(indexedFile) && !fileList.contains(indexedFile)) {
                    if (fileList.size() >= 10) {
                        fileList.remove(0); // 删除最前面的元素
                    }
                    fileList.add(indexedFile); // 追加元素到后面
                }
                codebasePushTask.setFileList(fileList);
                log.debug("[codebase callback] the progress is {}", indexProgress);
                // Values above 100 are capped. The int cast then truncates the fraction, so 99.7
                // becomes 99.
                if (progress > 100.0f) {
                    progress = 100.0f;
                }
                codebasePushTask.setProgress((int) progress);
                codebasePushTask.setFileTotal(totalFileCount);
                codebasePushTask.setIndexedFilesNums(indexFileCount);
                codebasePushTask.setIndexStatus(taskStatus);
                codebasePushTask.setTaskLog(taskLog);
                codebasePushTask.setCodebaseId(codebaseId);
                // Emits the same mutable instance every time, so a subscriber holding it will see
                // later updates.
                codebasePushTaskPublishSubject.onNext(codebasePushTask);
            } finally {
                lock.unlock();
            }
    }

    public void initTask() {
        // Prepares the codebase before scheduling, so that the first timer run finds it ready.
        CodeBaseService.getInstance().prepareCodebaseInit(this.project);
        executeIndexManagement();
    }

    /**
     * An empty or null code gives "". A network error gets its own message, and any other code is
     * passed into the default message.
     */
    public static String changeErrorMessage(String errors) {
        if (ObjectUtils.isEmpty(errors)) {
            return "";
        }
        switch (errors) {
            case "ERR_NETWORK_ERROR":
                return I18nBundle.message("codebase.err.network.error.message");
            default:
                return I18nBundle.message("codebase.default.error.message", errors);
        }
    }

    public void init() {
        // Runs off the caller's thread, because the wait below can block for up to 30 seconds.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
            try {
                scheduler.submit(() -> {
                    int attempt = 0;
                    checkGitInfoWithRetries(this.project, scheduler, attempt);
                });
                // Waits up to 30 seconds, which covers the retries at 10 and 20 seconds. Shutdown
                // in finally then stops the pool from accepting new work.
                scheduler.awaitTermination(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                // Only reached on an exception such as an interrupt. It forces pending checks to
                // stop.
                if (!scheduler.isTerminated()) {
                    scheduler.shutdownNow();
                }
            } finally {
                scheduler.shutdown();
            }
        });
    }

    private void checkGitInfoWithRetries(Project project, ScheduledExecutorService scheduler, int attempt) {
        if (checkGitInfo(project)) {
            // 初始化情况
            initTask();
        } else if (attempt < MAX_RETRIES - 1) {
            // Schedules the next check 10 seconds later with attempt + 1, so the retries run on
            // the single scheduler thread and never recurse on the stack.
            scheduler.schedule(() -> checkGitInfoWithRetries(project, scheduler, attempt + 1), RETRY_INTERVAL_SECONDS, TimeUnit.SECONDS);
        } else {
            // After the last failed check, initialisation still runs, just without git info.
            log.info("[codebase] check gitInfo failed after {} attempts.", MAX_RETRIES);
            // 提交初始化任务或其他操作
            initTask();
        }
    }

    private boolean checkGitInfo(Project project) {
        List<GitInfo> gitInfoList = GitUtils.getGitInfoList(project);
        // Only the first git entry is checked. An empty list or a null first entry counts as no
        // git info.
        return ObjectUtils.isNotEmpty(gitInfoList) && ObjectUtils.isNotEmpty(gitInfoList.get(0));
    }
}
