package com.huawei.utcore.common.utils;


/**
 * Which IDE the unit-test engine runs in.
 */
public final class CommonUtil {
    private CommonUtil() {
    }

    /**
     * True in IntelliJ IDEA (Community or Ultimate), the only IDE where Java tests are compiled and
     * run here.
     */
    public static boolean isInIdea() {
        return com.huawei.codeelf.common.util.CommonUtil.isInIntellij();
    }
}
