/*
 * Agent entry: names in two languages, descriptions, icon, display index, IDE and version lists,
 * and its tasks.
 */
package com.huawei.snap.chat.model;

import lombok.Data;

import java.util.List;

/**
 * 智能体
 */
@Data
public class PromptGPT {
    private String agentId;

    /**
     * 服务端真实id
     */
    private String realAgentId;

    private String zhName;

    private String enName;

    private String description;

    private String helpDescription;

    private String icon;

    /**
     * Boxed, so it is null when unset; the lists are null until set too.
     */
    private Integer index;

    private List<String> supportedIde;

    private List<String> filteredIde;

    private List<String> supportedVersion;

    private String curIde;

    private List<PromptGptTask> tasks;
}
