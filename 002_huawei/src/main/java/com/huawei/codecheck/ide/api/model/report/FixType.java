package com.huawei.codecheck.ide.api.model.report;

/**
 * 修复的类型 对源文件的修改
 */
public enum FixType {
    /*
     *  修改
     */
    MODIFIED,
    /*
     *  新增
     */
    ADD,
    /*
     *  删除
     */
    DELETE,
    /**
     * No edit of the source file, unlike the three kinds above.
     */
    NONE
}
