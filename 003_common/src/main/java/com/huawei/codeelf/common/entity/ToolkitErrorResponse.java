package com.huawei.codeelf.common.entity;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * Error of a toolkit stream request as the SSE client reports it in the exception message, e.g.
 * {"statusCode":"429", "url":"...", "responsebody":{...}}.
 */
@Data
public class ToolkitErrorResponse {
    private String url;

    private int statusCode;

    private JSONObject responsebody;
}
