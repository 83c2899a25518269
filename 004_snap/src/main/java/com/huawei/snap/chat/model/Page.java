package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 分页信息
 */
@Data
public class Page {
    /**
     * 当前页
     */
    private int pageNo;

    /**
     * 每页条数
     */
    private int pageSize;

    /**
     * 总页数
     */
    private int pageSum;
}
