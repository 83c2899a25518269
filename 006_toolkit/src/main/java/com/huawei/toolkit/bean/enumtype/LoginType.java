/*
 * Login types, each tagged with a platform name; HUAWEI_AKSK, HUAWEI and HUAWEI_IAM all share
 * "Huawei", so the name alone cannot tell them apart.
 */
package com.huawei.toolkit.bean.enumtype;

/**
 * 登录类型
 *
 */
public enum LoginType {
    HUAWEI_AKSK("Huawei"),
    HUAWEI("Huawei"),
    HUAWEI_IAM("Huawei"),
    CSDN("Csdn"),
    THIRD("Third"),
    SNAP_ENGINE("Snap");

    private String platformName;

    LoginType(String platformName) {
        this.platformName = platformName;
    }

    public String getPlatformName() {
        return platformName;
    }
}
