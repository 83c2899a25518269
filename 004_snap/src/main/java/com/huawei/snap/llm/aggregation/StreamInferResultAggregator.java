/*
 * Builds the result of a streamed inference from its increments: feed appends the text and
 * reasoning pieces and merges the tool call fragments by index, and current returns a copy of what
 * has been gathered so far. Both methods lock the instance, so one thread can feed a stream while
 * another reads it. The TreeMap keeps the tool calls ordered by index.
 */
package com.huawei.snap.llm.aggregation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.llm.entity.Delta;
import com.huawei.snap.llm.entity.ToolCallsEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 把流式推理的增量（正文片段、工具调用片段）归并成完整结果。
 * 工具调用按index归并：id、name、type取首次出现的值，arguments逐段拼接。
 */
public class StreamInferResultAggregator {
    private final StringBuilder content = new StringBuilder();

    private final StringBuilder reasoningContent = new StringBuilder();

    private final Map<Integer, ToolCallsEntity> toolCalls = new TreeMap<>();

    /**
     * 输入一段增量
     *
     * @param delta 增量，可为null
     */
    public synchronized void feed(Delta delta) {
        if (delta == null) {
            return;
        }
        if (delta.getContent() != null) {
            content.append(delta.getContent());
        }
        if (delta.getReasoningContent() != null) {
            reasoningContent.append(delta.getReasoningContent());
        }
        if (delta.getToolCalls() == null) {
            return;
        }
        for (Object item : delta.getToolCalls()) {
            // Each item is serialized and parsed again, so whatever JSON shape is in the array
            // becomes a ToolCallsEntity, and a null item parses to null and is skipped.
            ToolCallsEntity part = JSON.parseObject(JSON.toJSONString(item), ToolCallsEntity.class);
            if (part == null) {
                continue;
            }
            // A fragment with no index takes the current map size, so with calls 0 and 1 held it
            // is treated as call 2.
            int index = part.getIndex() == null ? toolCalls.size() : part.getIndex();
            // A new slot starts with an empty Function, so that merge can write the name and the
            // arguments without null checks.
            ToolCallsEntity merged = toolCalls.computeIfAbsent(index, key -> {
                ToolCallsEntity entity = new ToolCallsEntity();
                entity.setIndex(key);
                entity.setFunction(new ToolCallsEntity.Function());
                return entity;
            });
            merge(merged, part);
        }
    }

    private static void merge(ToolCallsEntity merged, ToolCallsEntity part) {
        // Id, type and function name come from the first fragment that has them, and later
        // non-empty values are ignored.
        if (StringUtils.isEmpty(merged.getId())) {
            merged.setId(part.getId());
        }
        if (StringUtils.isEmpty(merged.getType())) {
            merged.setType(part.getType());
        }
        ToolCallsEntity.Function function = part.getFunction();
        if (function == null) {
            return;
        }
        ToolCallsEntity.Function target = merged.getFunction();
        if (StringUtils.isEmpty(target.getName())) {
            target.setName(function.getName());
        }
        if (function.getArguments() != null) {
            // Arguments are appended in arrival order, and defaultString turns the first null into
            // "", so the fragments {"a": and 1} give {"a":1}.
            target.setArguments(StringUtils.defaultString(target.getArguments()) + function.getArguments());
        }
    }

    /**
     * 当前的聚合结果（副本）
     *
     * @return 聚合结果
     */
    public synchronized AggregatedInferResult current() {
        List<ToolCallsEntity> calls = new ArrayList<>();
        for (ToolCallsEntity call : toolCalls.values()) {
            // Each call is deep-copied through JSON, so the caller's list can't change the merged
            // state while feeding goes on.
            calls.add(JSONObject.parseObject(JSON.toJSONString(call), ToolCallsEntity.class));
        }
        return new AggregatedInferResult(content.toString(), reasoningContent.toString(), calls);
    }
}
