/*
 * Each @JSONField maps a field to a snake_case key, for example modelAlias to model_alias.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 智能体可用模型配置
 */
@Data
public class ModelConfig {
    @JSONField(name = "model_alias")
    private String modelAlias;

    /**
     * Starts as an empty parameters object, so it is non-null unless explicitly set to null.
     */
    @JSONField(name = "model_parameters")
    private ModelParameters modelParameters = new ModelParameters();

    /**
     * 模型参数
     */
    @Data
    public static class ModelParameters {
        @JSONField(name = "input_length")
        private Integer inputLength;
    }
}
