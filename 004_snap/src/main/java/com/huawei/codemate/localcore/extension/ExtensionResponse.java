package com.huawei.codemate.localcore.extension;

import lombok.Data;

/**
 * 扩展插件为一次请求给出的内容: 扩展标识、版本、模板取值、提示词和前置参数
 */
@Data
public class ExtensionResponse {
    /**
     * 扩展插件 id
     */
    private String extensionId;

    /**
     * 扩展插件版本
     */
    private String extensionVersion;

    /**
     * 扩展是否处于开发者模式
     */
    private boolean developerMode;

    /**
     * 模板取值 (JSON 对象文本)
     */
    private String templateValues;

    /**
     * 扩展给出的提示词
     */
    private String prompt;

    /**
     * 前置参数
     */
    private String preParams;
}
