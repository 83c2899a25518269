/*
 * Plain data holder; Lombok @Data generates getters, setters, equals, hashCode and toString for
 * it.
 */
package com.huawei.codecheck.ide.api.model.param;

import lombok.Data;

/**
 *
 * 模型信息类，描述扫描时使用的模型配置
 */
@Data
public class ModelInfo {
    private String modelName;
    private String language;
    private String customFileId;
    private String customFileName;
    /**
     * Stays 0 unless set.
     */
    private int order;
}
