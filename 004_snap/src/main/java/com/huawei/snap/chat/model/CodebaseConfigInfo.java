package com.huawei.snap.chat.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代码库配置的一个数值项（当前值及范围）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CodebaseConfigInfo {
    /**
     * 当前值
     */
    private Integer current;

    /**
     * 最小值
     */
    private Integer min;

    /**
     * 最大值
     */
    private Integer max;
}
