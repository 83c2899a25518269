/*
 * Paged query for requirements of a Git repository by requirement number.
 */
package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 需求查询请求
 */
@Data
public class ReqSearchRequest {
    private String gitUrl;

    private String requirementNo;

    private Integer pageNum;

    private Integer pageSize;
}
