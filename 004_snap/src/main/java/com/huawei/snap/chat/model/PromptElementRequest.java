/*
 * Request body of two strings, a scene id and a code.
 */
package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 提示词要素请求
 */
@Data
public class PromptElementRequest {
    private String sceneId;

    private String code;
}
