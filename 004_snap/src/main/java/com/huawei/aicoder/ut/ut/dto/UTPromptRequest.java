/*
 * Lombok @Data bean holding a unit-test prompt request's language, code and frameworks.
 */
package com.huawei.aicoder.ut.ut.dto;

import lombok.Data;

/**
 * 单元测试提示词请求
 */
@Data
public class UTPromptRequest {
    private String language;

    private String code;

    private String testFramework;

    private String mockFramework;
}
