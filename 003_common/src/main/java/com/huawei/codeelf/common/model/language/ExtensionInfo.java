package com.huawei.codeelf.common.model.language;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * Routing of an extension (widget) id to the plug-in that serves it.
 */
@Data
public class ExtensionInfo {
    @JSONField(name = "extension_id")
    private String extensionId;

    @JSONField(name = "plugin_id")
    private String pluginId;

    @JSONField(name = "status")
    private String status;
}
