package com.huawei.codebot.db.model.library;

/** 规则信息Tag类型定义
 */
public class TagType {

    /**
     * Constant <code>TECHNICAL=0</code>
     */
    public static final int TECHNICAL = 0;
}
