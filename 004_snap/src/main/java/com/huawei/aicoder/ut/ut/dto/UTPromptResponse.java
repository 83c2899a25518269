/*
 * Lombok @Data bean holding one generated unit-test prompt string.
 */
package com.huawei.aicoder.ut.ut.dto;

import lombok.Data;

/**
 * 单元测试提示词
 */
@Data
public class UTPromptResponse {
    private String prompt;
}
