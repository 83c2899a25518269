/*
 * One code element found by the local syntax-tree search, with its location and content.
 */
package com.huawei.gts.common.dto;

import lombok.Data;

/**
 * 本地语法树检索结果：一个代码元素
 */
@Data
public class LangChainDTO {
    private String id;

    private String filePath;

    private String className;

    private String methodName;

    private String type;

    private String content;
}
