package com.huawei.codeelf.common.util;

/**
 * 定义代码生成使用的常量
 */
public class CodeGenerationConstants {
    /**
     * 防抖设置 ms
     */
    public static final int DEBOUNCE_MAX = VersionUtil.isInternal() ? 3000 : 1000;
    /**
     * 防抖设置 ms
     */
    public static final int DEBOUNCE_MIN = 10;
    /**
     * 防抖调整 ms
     */
    public static final int DEBOUNCE_STEP = 100;
    /**
     * 默认值 ms
     */
    public static final int DEBOUNCE_DEFAULT = 75;
}
