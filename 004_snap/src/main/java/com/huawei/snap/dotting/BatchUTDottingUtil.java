/*
 * Keeps the pending batches as one JSON object in the application-level PropertiesComponent, keyed
 * by answer id, each holding the file list and the creation time in milliseconds. batchUtTimerTask
 * counts kept lines across the files, reports them through DottingService as an INSERT accept and
 * only then deletes the pending entry. checkAndDotForBatchUT runs that task for every entry at
 * least one interval old. Writes go through synchronized methods that read, change and write the
 * whole JSON, so two writers do not overwrite each other's entries.
 */
package com.huawei.snap.dotting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 批量单元测试的采信打点
 *
 * When a batch of test files is generated, a copy of each is kept under the project's temp path
 * ({@code <temp>/<answerId>/}). After {@link #BATCH_UT_DOTTING_INTERVAL} the files in the project are compared with
 * those copies and the lines still kept are reported as accepted. The pending batches are remembered, so a batch
 * whose timer did not run (the IDE was closed) is reported at the next start.
 */
public final class BatchUTDottingUtil {
    /**
     * 生成后多久统计采信（毫秒）
     */
    public static final long BATCH_UT_DOTTING_INTERVAL = 30 * 60 * 1000L;

    private static final Logger log = LoggerFactory.getLogger(BatchUTDottingUtil.class);

    /**
     * Stored value is shaped like {"answerId": {"files": [...], "time": millis}}.
     */
    private static final String TIMER_STATE_KEY = "com.huawei.snap.dotting.BatchUTDottingUtil.pending";

    private BatchUTDottingUtil() {
    }

    /**
     * 生成完成后上报一次请求已生成（采信行数为0）
     *
     * @param project project
     * @param answerId 回答id
     */
    public static void BatchUtDottingToAgent(@NotNull Project project, String answerId) {
        // Uses the answer id as the request id and "0" accepted lines, marking the batch as
        // generated before any kept lines are known.
        AcceptInfo acceptInfo = AcceptInfo.builder()
            .requestId(answerId)
            .acceptType(AcceptType.INSERT.name())
            .acceptLines("0")
            .build();
        DottingService.getInstance(project).dotAccept(acceptInfo);
    }

    /**
     * 记录待统计的批次
     *
     * @param answerId 回答id
     * @param batchUtFilePath 生成的测试文件
     */
    public static synchronized void saveBatchUtTimerState(String answerId, List<String> batchUtFilePath) {
        // A repeated answer id replaces the earlier batch and restarts its time.
        JSONObject pending = pending();
        JSONObject batch = new JSONObject();
        batch.put("files", batchUtFilePath);
        batch.put("time", System.currentTimeMillis());
        pending.put(answerId, batch);
        PropertiesComponent.getInstance().setValue(TIMER_STATE_KEY, pending.toJSONString());
    }

    /**
     * 到期统计一个批次的采信并上报
     *
     * @param project project
     * @param answerId 回答id
     * @param batchUtFilePath 生成的测试文件
     */
    public static void batchUtTimerTask(@NotNull Project project, String answerId, List<String> batchUtFilePath) {
        // Sum of kept lines over all files; an empty list reports 0.
        int keptLines = 0;
        for (String filePath : batchUtFilePath) {
            keptLines += keptLines(project, answerId, filePath);
        }
        AcceptInfo acceptInfo = AcceptInfo.builder()
            .requestId(answerId)
            .acceptType(AcceptType.INSERT.name())
            .acceptLines(String.valueOf(keptLines))
            .build();
        DottingService.getInstance(project).dotAccept(acceptInfo);
        // Removed only after dotAccept returns, so if reporting throws, the entry stays for the
        // next check.
        removePending(answerId);
    }

    /**
     * 启动时上报到期而未上报的批次
     *
     * @param project project
     */
    public static void checkAndDotForBatchUT(@NotNull Project project) {
        JSONObject pending = pending();
        long now = System.currentTimeMillis();
        // Due batches are reported and removed; newer ones stay for a later check.
        for (String answerId : new ArrayList<>(pending.keySet())) {
            JSONObject batch = pending.getJSONObject(answerId);
            // An entry with no batch data is dropped without being reported.
            if (batch == null) {
                removePending(answerId);
                continue;
            }
            // Example: a batch saved 31 minutes ago is due, because 31 ≥ 30 minutes; one saved 10
            // minutes ago waits. A missing time reads as 0 and is due at once.
            if (now - batch.getLongValue("time") >= BATCH_UT_DOTTING_INTERVAL) {
                // A missing file list reports 0 kept lines.
                List<String> files = batch.getJSONArray("files") == null ? List.of()
                    : batch.getJSONArray("files").toJavaList(String.class);
                batchUtTimerTask(project, answerId, files);
            }
        }
    }

    private static int keptLines(Project project, String answerId, String filePath) {
        // The copy is found by file name alone under the answer's temp folder, so two generated
        // files with the same name in different directories share one copy.
        Path generated = Paths.get(FileUtils.getTempPath(project), answerId, Paths.get(filePath).getFileName().toString());
        File current = new File(filePath);
        // If either the copy or the project file is missing, that file counts 0 kept lines.
        if (!Files.isRegularFile(generated) || !current.isFile()) {
            return 0;
        }
        try {
            // A generated line counts as kept if the same text appears anywhere in the current
            // file, whatever its position, and repeated generated lines each count; blank lines
            // never count. Example: copy lines "a", "", "a", "b" against current lines "a", "c"
            // give 2.
            Set<String> currentLines = new HashSet<>(Files.readAllLines(current.toPath(), StandardCharsets.UTF_8));
            return (int) Files.readAllLines(generated, StandardCharsets.UTF_8).stream()
                .filter(StringUtils::isNotBlank)
                .filter(currentLines::contains)
                .count();
        } catch (IOException e) {
            // Content that is not valid UTF-8 also ends here, since reading throws an IOException
            // subclass.
            log.warn("Read batch ut file failed: {}", e.getMessage());
            return 0;
        }
    }

    private static JSONObject pending() {
        String value = PropertiesComponent.getInstance().getValue(TIMER_STATE_KEY);
        // A missing or blank stored value, or JSON that parses to null, gives an empty object.
        if (StringUtils.isBlank(value)) {
            return new JSONObject();
        }
        JSONObject pending = JSON.parseObject(value);
        return pending == null ? new JSONObject() : pending;
    }

    /**
     * Synchronized on the class, like saveBatchUtTimerState, so the two read-modify-write steps
     * never interleave.
     */
    private static synchronized void removePending(String answerId) {
        JSONObject pending = pending();
        pending.remove(answerId);
        PropertiesComponent.getInstance().setValue(TIMER_STATE_KEY, pending.toJSONString());
    }
}
