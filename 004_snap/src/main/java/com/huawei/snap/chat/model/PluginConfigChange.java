/*
 * Notice sent to the page about changed plug-in settings.
 */
package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 插件配置变化通知
 */
@Data
public class PluginConfigChange {
    /**
     * Preset, so every new instance carries its message type; both flags default to false.
     */
    private String type = "pluginConfigChange";

    private boolean needKeepContext;

    private boolean needCollapseThinkingProcess;
}
