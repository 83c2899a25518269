package com.huawei.snap.chat.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * replace_in_file的一个SEARCH/REPLACE块
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReplaceBlock {
    /**
     * 要查找的原文
     */
    private String search;

    /**
     * 替换后的内容
     */
    private String replace;
}
