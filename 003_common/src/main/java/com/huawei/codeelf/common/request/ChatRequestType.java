package com.huawei.codeelf.common.request;

/**
 * Kinds of chat stream requests; a chat request asks the server for heartbeats.
 */
public enum ChatRequestType {
    CHAT_REQUEST("chat_request"),
    AGENT_REQUEST("agent_request");

    private final String type;

    ChatRequestType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
