/*
 * A single stage constant; getDesc returns its fixed English text.
 */
package com.huawei.snap.chat.model;

/**
 * 生成阶段状态
 */
public enum GenerateStatusEnum {
    UT_GENERATING("Generating unit tests");

    private final String desc;

    GenerateStatusEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
