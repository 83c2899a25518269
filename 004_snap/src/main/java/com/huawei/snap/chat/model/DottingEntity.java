package com.huawei.snap.chat.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 带响应起止时间的上报数据
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DottingEntity extends DotEntity {
    /**
     * 响应开始时间
     */
    private long respStartTime;

    /**
     * 响应结束时间
     */
    private long respEndTime;
}
