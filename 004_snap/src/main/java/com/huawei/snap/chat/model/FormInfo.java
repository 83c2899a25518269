package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 规则表单信息
 */
@Data
public class FormInfo {
    /**
     * All string fields start null; open is a primitive and defaults to false, so a new rule reads
     * as off.
     */
    private String id;

    private String name;

    private String description;

    private String content;

    private String author;

    /**
     * 来源：PROJECT等
     */
    private String source;

    /**
     * 触发方式：Always等
     */
    private String triggerType;

    /**
     * 规则文件相对项目的路径
     */
    private String filePath;

    /**
     * 是否开启
     */
    private boolean open;
}
