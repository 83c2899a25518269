package com.huawei.codeelf.common.model;

import java.util.Map;

import lombok.Data;

/**
 * Upload target of a feedback picture as the server hands it out: the URL to PUT the file to and
 * the headers that PUT must carry.
 */
@Data
public class FeedbackUrlBody {
    private String url;

    private Map<String, String> headers;
}
