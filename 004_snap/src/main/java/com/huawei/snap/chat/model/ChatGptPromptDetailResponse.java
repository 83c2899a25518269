package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 云侧 chatgpt返回的数据
 *
 */
@Data
public class ChatGptPromptDetailResponse {
    /**
     * 名称
     */
    private String name;

    /**
     * 场景领域内的表达式
     */
    private String expressions;

    /**
     * 场景id
     */
    private String sceneId;

    /**
     * 场景名称
     */
    private String sceneName;

    /**
     * 步骤
     */
    private Integer step;

    /**
     * 类型
     */
    private Integer type;

    /**
     * 语言
     */
    private String languageName;

    /**
     * 部门编码
     */
    private String deptCode;

    /**
     * 插件应用名
     */
    private String pluginAppName;

    /**
     * 产品线
     */
    private String productLine;
}
