/*
 * Maps the stream's type strings to three constants. fromType scans them in order with an exact,
 * case-sensitive match and returns null for unknown or null input.
 */
package com.huawei.snap.chat.model;

/**
 * 智能体流式输出的消息类型
 */
public enum AgentStreamType {
    ANSWER("answer"),
    CODEBASE("codebase"),
    STAGE("stage");

    private final String type;

    AgentStreamType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 根据类型获取枚举
     *
     * @param type 类型
     * @return 枚举，未知类型返回null
     */
    public static AgentStreamType fromType(String type) {
        // "Answer" and null both fall through and give null.
        for (AgentStreamType value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
