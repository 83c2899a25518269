/*
 * Data holder for one rule; the id, name and content fields have no defaults and stay null until
 * set.
 */
package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 随问题发送的规则
 */
@Data
public class ExpertRules {
    private String id;

    private String name;

    private String content;

    /**
     * 级别：project等
     */
    private String level;

    /**
     * 匹配方式：always等
     */
    private String matchMode;

    /**
     * 来源
     */
    private String source;
}
