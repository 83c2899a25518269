/*
 * Nine stream handling modes; WorkspaceChatUtil returns the keyword-extraction mode for round one
 * and the workspace chat mode for round two.
 */
package com.huawei.snap.chat.postprocess;

/**
 * 对话流处理类型: how ChatMessageManager.startInStream treats the answer stream
 */
public enum ChatStreamProcessType {
    NORMAL_CHAT_PROCESS,
    UT_POST_PROCESS,
    COMPLEX_AGENT_PROCESS,
    CODEBASE_FIRST_MESSAGE,
    CODEBASE_SECOND_MESSAGE,
    WORKSPACE_CHAT_PROCESS,
    WORKSPACE_KEYWORD_EXTRACT_PROCESS,
    WORKSPACE_PROJECT_TREE_PROCESS,
    WORKSPACE_PROJECT_CODE_PROCESS
}
