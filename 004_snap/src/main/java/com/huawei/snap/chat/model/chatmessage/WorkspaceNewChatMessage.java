/*
 * Question message for a new-project chat, carrying the folder tree and a task-parameter map that
 * starts empty rather than null.
 */
package com.huawei.snap.chat.model.chatmessage;

import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/**
 * 新建工程的问答消息
 */
@Data
public class WorkspaceNewChatMessage {
    private String type;

    private String value;

    private String menuTask;

    private boolean reAnswer;

    private String filePath;

    private String folderTree;

    private Map<String, Object> taskParameters = new HashMap<>();
}
