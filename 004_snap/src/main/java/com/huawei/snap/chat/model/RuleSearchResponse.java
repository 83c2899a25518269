/*
 * Rule query result: a total count and a fastjson array of entries.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONArray;

import lombok.Data;

/**
 * 规则查询结果
 */
@Data
public class RuleSearchResponse {
    private Integer total;

    private JSONArray list;
}
