/*
 * User expertise entry: name, file path, trigger type and description.
 */
package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 用户专家经验
 */
@Data
public class UserExpertInfo {
    private String name;

    private String filePath;

    private String triggerType;

    private String description;
}
