/*
 * Requirement query result holding a total, a Page and two fastjson arrays.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONArray;

import lombok.Data;

/**
 * 需求查询结果
 */
@Data
public class ReqSearchResponse {
    private Integer total;

    private JSONArray list;

    private Page page;

    private JSONArray requirements;
}
