/*
 * Chinese and English alias pair, read from the alias_zh_cn and alias_en_us JSON keys.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

@Data
public class Alias {
    @JSONField(name = "alias_zh_cn")
    private String zhName;
    @JSONField(name = "alias_en_us")
    private String enName;
}
