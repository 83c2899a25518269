/*
 * One task of an agent, with its name, alias, description and supported IDEs.
 */
package com.huawei.snap.chat.model;

import lombok.Data;

import java.util.List;

/**
 * 智能体任务（子智能体）
 */
@Data
public class PromptGptTask {
    private String name;

    private String alias;

    private String description;

    private List<String> supportedIde;

    /**
     * Boxed, so it is null when unset.
     */
    private Integer taskOrder;
}
