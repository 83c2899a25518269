package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 上报数据
 */
@Data
public class DotEntity {
    /**
     * 输入
     */
    private String input;

    /**
     * 输入参数
     */
    private String inputParameter;

    /**
     * 输出
     */
    private String output;

    /**
     * 输出参数
     */
    private String outputParameter;

    /**
     * 首包耗时
     */
    private String firstElapsedTime;

    /**
     * 总耗时
     */
    private String sumElapsedTime;
}
