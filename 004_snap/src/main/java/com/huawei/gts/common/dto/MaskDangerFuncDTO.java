package com.huawei.gts.common.dto;

import lombok.Data;

import java.util.Map;

/**
 * 危险函数脱敏表
 */
@Data
public class MaskDangerFuncDTO {
    /**
     * 原名到脱敏名
     */
    private Map<String, String> maskTable;
}
