package com.huawei.codecheck.uccp.api.bean.defect;

/**
 * define the fix type.
 */
public enum FixType {
    /**
     * Same four names as the IDE report FixType, but a separate enum; values must be mapped by
     * name to cross between them.
     */
    MODIFIED,
    ADD,
    DELETE,
    NONE
}
