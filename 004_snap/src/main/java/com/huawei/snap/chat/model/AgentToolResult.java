package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * 智能体工具执行结果，作为taskParameters.tool_result的一项发回模型
 */
@Data
public class AgentToolResult {
    /**
     * 工具名称
     */
    private String name;

    /**
     * 模型调用工具时的参数
     */
    private JSONObject arguments;

    /**
     * 工具执行结果
     */
    private String result;

    /**
     * approve / reject，见{@link StatusEnum}
     */
    private String status;

    /**
     * 用户反馈
     */
    private String feedback;

    /**
     * 模型的工具调用id
     */
    private String toolCallId;

    /**
     * 新版客户端标识
     */
    private Boolean isNewClient;
}
