package com.huawei.codeelf.common.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * One item of a model answer: text, or a tool call with its name and arguments.
 */
@Data
public class ModelOutPut {
    /** "text" or "tool_call". */
    private String type;

    /** Tool name of a tool call. */
    private String name;

    private JSONObject arguments;

    private String text;
}
