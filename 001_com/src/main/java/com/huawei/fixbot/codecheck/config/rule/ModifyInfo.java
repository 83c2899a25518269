/*
 * Records the current user's edits to a configuration: per-task and per-rule property maps, plus
 * lists of unchecked, checked and task IDs.
 */
package com.huawei.fixbot.codecheck.config.rule;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 当前用户的修改信息
 */
@Data
public class ModifyInfo {
    /**
     * The property lists start empty, while the three ID lists stay null until set.
     */
    private List<Map<String, String>> taskProperties = new ArrayList<>();
    private List<Map<String, String>> ruleProperties = new ArrayList<>();
    /**
     * 取消勾选规则ids
     */
    private List<String> uncheckedIds;
    /**
     * 勾选规则ids
     */
    private List<String> checkedIds;
    /**
     * 任务ids
     */
    private List<String> taskIds;
}
