package com.huawei.codebot.analyzer.cxx.dt.constant;

/**
 * 开发者测试检查常量
 */
public class DevTestSpecificationConstant {


    /**
     * DT.1:Adequate result check
     */
    public static final String DT_1 = "DT.1:Adequate result check.";

    /**
     * DT.2:Use Case Header Comment Specification.
     */
    public static final String DT_2 = "DT.2:Use Case Header Comment Specification.";

    /**
     * DT.3:Single responsibilities of test cases.
     */
    public static final String DT_3 = "DT.3:Single responsibilities of test cases.";
}
