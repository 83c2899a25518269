/*
 * Keeps cases and icons as raw fastjson values without mapping them to typed classes.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * 提示词中心案例
 */
@Data
public class PromptCenterCases {
    private JSONArray cases;

    private JSONObject icons;
}
