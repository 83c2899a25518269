/*
 * Snapshot of a streamed inference so far: the joined answer text, the joined reasoning text and
 * the merged tool calls.
 */
package com.huawei.snap.llm.aggregation;

import com.huawei.snap.llm.entity.ToolCallsEntity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 截至当前的推理结果：正文、思考内容和工具调用
 */
@Data
@AllArgsConstructor
public class AggregatedInferResult {
    private String content;

    private String reasoningContent;

    private List<ToolCallsEntity> toolCalls;
}
