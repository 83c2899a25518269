package com.huawei.toolkit.enums;

/**
 * 插件与工具平台的版本兼容状态
 */
public enum VersionCompatibleStatusEnum {
    /**
     * 无版本配置
     */
    NO_EXIST,

    /**
     * 平台版本低于插件要求
     */
    INCOMPATIBLE,

    /**
     * 兼容
     */
    COMPATIBLE
}
