package com.huawei.codeelf.common.model.language;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * Server switch of a beta feature.
 */
@Data
public class BetaConfig {
    @JSONField(name = "name")
    private String name;

    @JSONField(name = "status")
    private String status;
}
