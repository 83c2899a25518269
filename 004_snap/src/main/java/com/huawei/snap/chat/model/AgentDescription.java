/*
 * JSON model of an agent description, with an llm text and a human-facing text in Chinese and
 * English; Lombok @Data generates the accessors.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

@Data
public class AgentDescription {
    @JSONField(name = "llm")
    private String llm;
    @JSONField(name = "human")
    private Human human;

    @Data
    public static class Human {
        @JSONField(name = "human_zh_cn")
        private String humanZhCn;
        @JSONField(name = "human_en_us")
        private String humanEnUs;
    }
}
