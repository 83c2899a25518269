/*
 * Data holder for codebase settings, with a factory for the defaults. Every field starts null
 * until set, including the numeric items and the cloud status.
 */
package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 代码库配置（存于CodebaseConfigPersistentState.stateValue）
 */
@Data
public class CodebaseConfigSettings {
    /**
     * Off / Local / Cloud
     */
    private String codebaseSwitch;

    /**
     * 相似度阈值（0-10）
     */
    private CodebaseConfigInfo threshold;

    /**
     * 最大返回结果数
     */
    private CodebaseConfigInfo maximum;

    /**
     * 本地嵌入模型
     */
    private String model;

    /**
     * 本地嵌入服务地址
     */
    private String ollamaBaseURL;

    /**
     * 嵌入服务密钥
     */
    private String apiKey;

    /**
     * 云端代码库是否已解析（"true"/"false"）
     */
    private String cloudCodebaseStatus;

    /**
     * 分支
     */
    private String branchName;

    /**
     * 仓库地址
     */
    private String gitUrl;

    /**
     * 默认配置：关闭，阈值5，最多10条
     *
     * @return 默认配置
     */
    public static CodebaseConfigSettings getDefaultCodebaseConfigSettings() {
        // Threshold gets current 5 in range 0 to 10, and maximum gets current 10 in range 1 to 50.
        // The cloud status is the text "false". Model, service address, key, branch and repository
        // stay null.
        CodebaseConfigSettings settings = new CodebaseConfigSettings();
        settings.setCodebaseSwitch("Off");
        settings.setThreshold(new CodebaseConfigInfo(5, 0, 10));
        settings.setMaximum(new CodebaseConfigInfo(10, 1, 50));
        settings.setCloudCodebaseStatus(Boolean.FALSE.toString());
        return settings;
    }
}
