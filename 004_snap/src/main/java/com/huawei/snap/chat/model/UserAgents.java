/*
 * Agent available to the user, mapped by fastjson to snake_case keys; besides names and
 * descriptions it carries an icon, an ordering value and whether it appears in the IDE.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 用户可用的智能体
 */
@Data
public class UserAgents {
    @JSONField(name = "agent_id")
    private String agentId;

    @JSONField(name = "original_id")
    private String originalId;

    @JSONField(name = "alias")
    private Alias alias;

    @JSONField(name = "agent_description")
    private AgentDescription agentDescription;

    @JSONField(name = "icon")
    private String icon;

    @JSONField(name = "agent_order")
    private Integer agentOrder;

    /**
     * Empty array by default, so a missing key yields no clients rather than null.
     */
    @JSONField(name = "supported_clients")
    private String[] supportedClients = new String[0];

    @JSONField(name = "show_in_ide")
    private boolean showInIde;

    /**
     * 帮助说明
     */
    @Data
    public static class HelpDesc {
        @JSONField(name = "help_desc_zh_cn")
        private String helpDescZhCn;

        @JSONField(name = "help_desc_en_us")
        private String helpDescEnUs;
    }
}
