package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 工具执行结果，作为tool_results的一项发回模型，result为{@link ToolExecuteResult}的JSON文本
 */
@Data
public class ToolResult {
    /**
     * 工具名称
     */
    private String name;

    /**
     * 执行结果（ToolExecuteResult的JSON文本）
     */
    private String result;

    /**
     * 工具参数（JSON文本）
     */
    private String arguments;
}
