/*
 * Keeps per-project counters of inserted, deleted and modified code lines, the part of each
 * produced by the assistant, and a running total of modified characters. It also keeps the last
 * copied answer content and its request id. getInstance lazily creates one instance per Project in
 * a static map and registers a disposer on the project, so the entry is dropped when the project
 * is disposed. Counters are AtomicLongs and the strings are volatile, so updates from different
 * threads need no lock. updateAcceptedFromEditor feeds both updateCodeLines and
 * updateTotalModified. init and cancel only flip the flag that isRunning reports; the update
 * methods do not read it.
 */
package com.huawei.snap.code.service;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 开发行为统计
 *
 * Counts, per project, the code lines the assistant put into files (inserted from the chat, accepted from the
 * editor) against all modified lines, and remembers the last answer content the user copied.
 */
public final class DevelopBehaviorService {
    /**
     * One instance per project; the disposer registered in getInstance removes the entry, so the
     * map does not keep a disposed project's instance.
     */
    private static final Map<Project, DevelopBehaviorService> INSTANCES = new ConcurrentHashMap<>();

    private final AtomicLong insertedLines = new AtomicLong();

    private final AtomicLong deletedLines = new AtomicLong();

    private final AtomicLong modifiedLines = new AtomicLong();

    private final AtomicLong generatedLines = new AtomicLong();

    private final AtomicLong generatedDeletedLines = new AtomicLong();

    private final AtomicLong generatedModifiedLines = new AtomicLong();

    private final AtomicLong totalModifiedCharacters = new AtomicLong();

    /**
     * Accepted editor text per request id, appended in acceptance order; a null id is stored under
     * the empty-string key.
     */
    private final Map<String, String> acceptedByRequest = new ConcurrentHashMap<>();

    private volatile boolean running;

    /**
     * Never null, because the setter maps null to "".
     */
    private volatile String copiedContent = "";

    private volatile String copiedRequestId = "";

    private DevelopBehaviorService() {
    }

    public static DevelopBehaviorService getInstance(@NotNull Project project) {
        // computeIfAbsent makes creation and disposer registration happen once per project, even
        // when threads race.
        return INSTANCES.computeIfAbsent(project, key -> {
            // After disposal the entry is gone, so a later getInstance call for a new project
            // builds a fresh instance with zeroed counters.
            Disposer.register(key, () -> INSTANCES.remove(key));
            return new DevelopBehaviorService();
        });
    }

    /**
     * 开始统计
     */
    public void init() {
        running = true;
    }

    /**
     * 停止统计
     */
    public void cancel() {
        running = false;
    }

    public void setCopiedContent(String copiedContent) {
        this.copiedContent = StringUtils.defaultString(copiedContent);
    }

    public void setCopiedRequestId(String copiedRequestId) {
        this.copiedRequestId = StringUtils.defaultString(copiedRequestId);
    }

    /**
     * 累加行数
     *
     * @param inserted 新增行
     * @param deleted 删除行
     * @param modified 修改行
     * @param generated 其中由助手生成的新增行
     * @param generatedDeleted 其中由助手生成的删除行
     * @param generatedModified 其中由助手生成的修改行
     */
    public void updateCodeLines(long inserted, long deleted, long modified, long generated, long generatedDeleted,
        long generatedModified) {
        insertedLines.addAndGet(inserted);
        deletedLines.addAndGet(deleted);
        modifiedLines.addAndGet(modified);
        generatedLines.addAndGet(generated);
        generatedDeletedLines.addAndGet(generatedDeleted);
        generatedModifiedLines.addAndGet(generatedModified);
    }

    /**
     * 累加修改字符数
     *
     * @param text 修改内容
     */
    public void updateTotalModified(String text) {
        // StringUtils.length returns 0 for null, so null text adds nothing.
        totalModifiedCharacters.addAndGet(StringUtils.length(text));
    }

    /**
     * 记录编辑器中采信的内容
     *
     * @param requestId 请求id
     * @param acceptContent 采信内容
     */
    public void updateAcceptedFromEditor(String requestId, String acceptContent) {
        // merge appends to earlier content for the same request: accepting "a" and then "b" stores
        // "ab". Null id or content become "".
        acceptedByRequest.merge(StringUtils.defaultString(requestId), StringUtils.defaultString(acceptContent),
            String::concat);
        // Line count is the newline count plus one for non-empty text, so "x\ny" gives 2 and "x\n"
        // also gives 2; null or empty gives 0.
        long lines = StringUtils.isEmpty(acceptContent) ? 0 : StringUtils.countMatches(acceptContent, "\n") + 1L;
        // Accepted lines count both as inserted and as generated, with no deleted or modified
        // lines.
        updateCodeLines(lines, 0L, 0L, lines, 0L, 0L);
        updateTotalModified(acceptContent);
    }

    public boolean isRunning() {
        return running;
    }

    public String getCopiedContent() {
        return copiedContent;
    }

    public String getCopiedRequestId() {
        return copiedRequestId;
    }

    public long getInsertedLines() {
        return insertedLines.get();
    }

    public long getGeneratedLines() {
        return generatedLines.get();
    }
}
