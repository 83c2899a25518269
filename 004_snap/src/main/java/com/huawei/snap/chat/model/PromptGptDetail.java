/*
 * Agent detail that nests task information and model information.
 */
package com.huawei.snap.chat.model;

import lombok.Data;

import java.util.List;

/**
 * 智能体详情：任务与模型
 */
@Data
public class PromptGptDetail {
    /**
     * Both nested objects are null until set, and taskList reuses the same task type as the agent
     * list.
     */
    private TaskInfo taskInfo;

    private ModelList modelInfo;

    /**
     * 任务信息
     */
    @Data
    public static class TaskInfo {
        private String helpDescription;

        private List<PromptGptTask> taskList;
    }

    /**
     * 模型列表（JSON字符串）
     */
    @Data
    public static class ModelList {
        private String modelList;
    }
}
