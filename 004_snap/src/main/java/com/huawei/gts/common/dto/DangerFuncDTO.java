/*
 * Carries one reported dangerous function: its name, file path and code.
 */
package com.huawei.gts.common.dto;

import lombok.Data;

/**
 * 危险函数真实上报数据
 */
@Data
public class DangerFuncDTO {
    private String funcName;

    private String filePath;

    private String code;
}
