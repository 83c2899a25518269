/*
 * Maps one streamed increment of a model response from its snake_case JSON fields, and tool_calls
 * stays a raw JSONArray for the aggregator to parse.
 */
package com.huawei.snap.llm.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 流式响应的增量内容
 */
@Data
public class Delta {
    @JSONField(name = "role")
    private String role;

    @JSONField(name = "content")
    private String content;

    @JSONField(name = "reasoning_content")
    private String reasoningContent;

    @JSONField(name = "tool_calls")
    private JSONArray toolCalls;
}
