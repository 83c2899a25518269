/*
 * Paged query for rules of a Git repository by requirement number.
 */
package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 规则（需求）查询请求
 */
@Data
public class RuleSearchRequest {
    private String gitUrl;

    private String requirementNo;

    private Integer pageNum;

    private Integer pageSize;
}
