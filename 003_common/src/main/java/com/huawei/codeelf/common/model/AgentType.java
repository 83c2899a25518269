package com.huawei.codeelf.common.model;

/**
 * Agent a request is made for; its type is sent in the agent-type header.
 */
public enum AgentType {
    AGENT_CHAT("chat"),
    AGENT_CODE("code"),
    WORKSPACE("workspace"),
    PROMPT_CENTER("prompt_center"),
    RAGAGENT("rag_agent");

    private final String type;

    AgentType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
