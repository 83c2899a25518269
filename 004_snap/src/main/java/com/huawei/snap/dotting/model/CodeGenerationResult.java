package com.huawei.snap.dotting.model;

import lombok.Data;

/**
 * 代码生成结果
 */
@Data
public class CodeGenerationResult {
    private String requestId;

    private String code;
}
