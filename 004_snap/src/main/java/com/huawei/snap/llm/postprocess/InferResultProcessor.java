/*
 * Turns each streamed model chunk into chat output. The chunk's delta is fed to the aggregator,
 * and the aggregator's current result is read back as one text entry followed by the entries from
 * tool-call post-processing. Both are written onto the same response object.
 */
package com.huawei.snap.llm.postprocess;

import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.llm.aggregation.AggregatedInferResult;
import com.huawei.snap.llm.aggregation.StreamInferResultAggregator;
import com.huawei.snap.llm.entity.Delta;
import com.huawei.snap.llm.entity.ToolCallsEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 推理结果的后处理分析类
 * 主要从工具调用(plan 和 tool call)角度解析成chataction专属的数据结构
 */
public class InferResultProcessor {
    /**
     * Injected and kept for the processor's lifetime, so every process call feeds the same
     * aggregator and reads what it holds after that feed.
     */
    private final StreamInferResultAggregator aggregator;

    private final ToolCallPostProcessor toolCallPostProcessor;

    public InferResultProcessor(StreamInferResultAggregator aggregator) {
        this.aggregator = aggregator;
        toolCallPostProcessor = new ToolCallPostProcessor();
    }

    /**
     * 解析大模型推理过程中中间一段内容
     *
     * @param rawInferResult 原始内容
     */
    public void process(ChatStreamResponse rawInferResult) {
        Delta delta = rawInferResult.getDelta();
        aggregator.feed(delta);

        AggregatedInferResult aggregatedInferResult = aggregator.current();
        List<ModelOutPut> output = new ArrayList<>();
        String content = aggregatedInferResult.getContent();
        // The text entry always goes first in the output list, ahead of any tool-call entries, and
        // holds the aggregated content, not only this chunk's delta.
        ModelOutPut textParsedChatResponse = new ModelOutPut();
        textParsedChatResponse.setType("output_text");
        textParsedChatResponse.setText(content);
        output.add(textParsedChatResponse);

        // 从聚合结果中取出工具调用并交给ToolCallPostProcessor解析
        List<ToolCallsEntity> toolCalls = aggregatedInferResult.getToolCalls();
        output.addAll(toolCallPostProcessor.process(toolCalls));

        // Writes text and output onto the passed-in response; the method returns nothing, so
        // callers see the result through that object.
        rawInferResult.setText(content);
        rawInferResult.setOutput(output);
    }
}
