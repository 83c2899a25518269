package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 服务通用响应
 *
 * @param <T> 数据类型
 */
@Data
public class CommonResponse<T> {
    /**
     * 响应码
     */
    private int code;

    /**
     * 是否成功
     */
    private Boolean success;

    /**
     * 消息
     */
    private String message;

    /**
     * 数据
     */
    private T data;
}
