package com.huawei.codeelf.common.model.language;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;

/**
 * Plug-in configuration of the policy bundle. config holds a JSON array of {@link Config}.
 */
@Data
public class PluginConfig {
    @JSONField(name = "config")
    private String config;

    /**
     * Length limits of one agent.
     */
    @Data
    public static class Config {
        private String agent;

        private Integer contextLengthLimit;

        private Integer aboveBelowTokenLimit;

        private Integer xlContextTokenLimit;

        private Integer inputLengthLimitDialog;

        private Integer truncateLengthUT;

        private List<UserModel> userModelList;
    }

    /**
     * Input length limit of one model of an agent.
     */
    @Data
    public static class UserModel {
        private String agentId;

        private String modelId;

        private Integer inputLength;
    }
}
