/*
 * Sub-agent description read and written by fastjson under the snake_case keys given by JSONField,
 * so renaming a Java field leaves the JSON keys unchanged.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import java.util.List;

/**
 * 子智能体
 */
@Data
public class SubAgent {
    @JSONField(name = "agent_id")
    private String agentId;

    @JSONField(name = "original_id")
    private String originalId;

    @JSONField(name = "alias")
    private Alias alias;

    @JSONField(name = "description")
    private AgentDescription description;

    /**
     * Defaults to an empty array, so a sub-agent whose JSON lacks this key reports no clients
     * instead of null.
     */
    @JSONField(name = "supported_clients")
    private String[] supportedClients = new String[0];

    @JSONField(name = "agent_order")
    private Integer agentOrder;

    @JSONField(name = "meta_data")
    private MetaData metaData;

    /**
     * 元数据
     */
    @Data
    public static class MetaData {
        /**
         * Lists each client type with the lowest version it needs.
         */
        @JSONField(name = "client_support")
        private List<ClientSupport> clientSupport;
    }

    /**
     * 支持的客户端及最低版本
     */
    @Data
    public static class ClientSupport {
        @JSONField(name = "client_type")
        private String clientType;

        @JSONField(name = "min_version")
        private String minVersion;
    }
}
