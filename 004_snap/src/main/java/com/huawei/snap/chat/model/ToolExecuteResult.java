package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 工具执行结果详情
 */
@Data
public class ToolExecuteResult {
    /**
     * success / fail
     */
    private String type;

    /**
     * 执行输出
     */
    private String excResult;
}
