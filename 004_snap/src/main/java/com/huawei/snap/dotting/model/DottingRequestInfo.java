package com.huawei.snap.dotting.model;

/**
 * 上报数据的耗时信息（毫秒时间戳）
 */
public class DottingRequestInfo {
    /**
     * 请求开始
     */
    public long startTime;

    /**
     * 首个token
     */
    public long firstTokenTime;

    /**
     * 响应开始
     */
    public long respStartTime;

    /**
     * 响应结束
     */
    public long respEndTime;
}
