package com.huawei.codeelf.common.model.language;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * A model the user may pick for an agent.
 */
@Data
public class UserModel {
    @JSONField(name = "agent_id")
    private String agentId;

    @JSONField(name = "model_id")
    private String modelId;

    @JSONField(name = "model_name")
    private String modelName;

    @JSONField(name = "input_length")
    private Integer inputLength;
}
