/*
 * One model tool call with the JSON fields index, id, type and function, and the nested Function
 * holds the name and the argument text that stream fragments build up piece by piece.
 */
package com.huawei.snap.llm.entity;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 模型的一次工具调用（流式增量聚合后的结果）
 */
@Data
public class ToolCallsEntity {
    /**
     * 在本次回答中的序号，增量按它归并
     */
    @JSONField(name = "index")
    private Integer index;

    @JSONField(name = "id")
    private String id;

    @JSONField(name = "type")
    private String type;

    @JSONField(name = "function")
    private Function function;

    /**
     * 被调用的函数
     */
    @Data
    public static class Function {
        @JSONField(name = "name")
        private String name;

        /**
         * JSON文本，流式输出时逐段拼接
         */
        @JSONField(name = "arguments")
        private String arguments;
    }
}
