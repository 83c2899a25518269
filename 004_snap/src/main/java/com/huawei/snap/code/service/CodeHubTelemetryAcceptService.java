/*
 * Buffers accepted code entries per project and sends them in batches to the code hosting
 * telemetry endpoint through DottingService. getInstance keeps one instance per project and drops
 * it from the map when the project is disposed. addAcceptContent may be called from any thread and
 * appends under the buffer's lock. init starts a daemon thread that reports 60 seconds after start
 * and then 60 seconds after each report ends, and cancel stops it and sends whatever remains.
 */
package com.huawei.snap.code.service;

import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.CodeHubTelemetryAcceptContent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 代码托管平台采信上报
 *
 * Collects the code the user accepted (inserted from the chat or the editor) and, while running, hands the
 * collected entries to {@link DottingService#dotToCodeHub} once a minute.
 */
public final class CodeHubTelemetryAcceptService {
    /**
     * computeIfAbsent on a concurrent map runs the factory at most once per project, so concurrent
     * callers get the same instance.
     */
    private static final Map<Project, CodeHubTelemetryAcceptService> INSTANCES = new ConcurrentHashMap<>();

    private static final long REPORT_INTERVAL_SECONDS = 60L;

    private final Project project;

    /**
     * Guarded by its own monitor, not by the instance lock used by init and cancel.
     */
    private final List<CodeHubTelemetryAcceptContent> pending = new ArrayList<>();

    private ScheduledExecutorService executor;

    private ScheduledFuture<?> task;

    private CodeHubTelemetryAcceptService(Project project) {
        this.project = project;
    }

    public static CodeHubTelemetryAcceptService getInstance(@NotNull Project project) {
        return INSTANCES.computeIfAbsent(project, key -> {
            // The project is the parent disposable, so the map entry is removed when the project
            // is disposed and closed projects are not kept in the map.
            Disposer.register(key, () -> INSTANCES.remove(key));
            return new CodeHubTelemetryAcceptService(key);
        });
    }

    /**
     * 开始定时上报
     */
    public synchronized void init() {
        // A second init while a task is scheduled returns at once, so the schedule is never
        // duplicated.
        if (task != null) {
            return;
        }
        // A daemon thread, so a pending report does not keep the JVM alive at exit.
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "codehub-telemetry");
            thread.setDaemon(true);
            return thread;
        });
        // A fixed delay is counted from the end of each report, so a slow send pushes the next
        // report back instead of overlapping it.
        task = executor.scheduleWithFixedDelay(this::report, REPORT_INTERVAL_SECONDS, REPORT_INTERVAL_SECONDS,
            TimeUnit.SECONDS);
    }

    /**
     * 停止上报，上报剩余内容
     */
    public synchronized void cancel() {
        if (task != null) {
            // false lets a report that is already running finish; clearing task lets a later init
            // create a fresh executor.
            task.cancel(false);
            executor.shutdown();
            task = null;
        }
        // The remaining entries are sent even when no schedule was running.
        report();
    }

    /**
     * 记录采信内容
     *
     * @param requestId 请求id
     * @param content 采信代码
     * @param file 写入的文件，可为空
     * @param branch 分支，可为空
     */
    public void addAcceptContent(String requestId, String content, VirtualFile file, String branch) {
        addAcceptContent(requestId, content, file, branch, null);
    }

    /**
     * 记录采信内容
     *
     * @param requestId 请求id
     * @param content 采信代码
     * @param file 写入的文件，可为空
     * @param branch 分支，可为空
     * @param language 语言，可为空
     */
    public void addAcceptContent(String requestId, String content, VirtualFile file, String branch, String language) {
        // Null or empty content is dropped, so every entry has at least one line.
        if (StringUtils.isEmpty(content)) {
            return;
        }
        CodeHubTelemetryAcceptContent entry = new CodeHubTelemetryAcceptContent();
        entry.setBranch(branch);
        entry.setFilePath(file == null ? null : file.getPath());
        entry.setContent(content);
        // The line count is the number of newlines plus one: "a\nb" gives 2, and a trailing
        // newline counts as a line, so "a\n" also gives 2.
        entry.setLines(StringUtils.countMatches(content, "\n") + 1);
        entry.setRequestId(requestId);
        entry.setLanguage(language);
        synchronized (pending) {
            pending.add(entry);
        }
    }

    private void report() {
        List<CodeHubTelemetryAcceptContent> batch;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            // Copying and clearing under the lock puts each entry into exactly one batch; an empty
            // buffer sends nothing.
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        // The batch is sent outside the lock, so callers adding entries do not wait for the send.
        DottingService.getInstance(project).dotToCodeHub(TsBotServiceUtil.getCodeHubDotUrl(), batch);
    }
}
