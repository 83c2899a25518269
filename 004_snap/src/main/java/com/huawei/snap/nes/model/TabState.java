package com.huawei.snap.nes.model;

/**
 * 编辑建议的展示状态
 */
public enum TabState {
    /**
     * 建议在可见区域外：提示跳转
     */
    JUMP_TIPS,
    /**
     * 建议在可见区域内：展示差异
     */
    SHOW_DIFF,
    /**
     * 差异已展示：再按一次替换并转到下一处
     */
    NAVIGATE_NEXT,
    /**
     * 建议代码本身
     */
    SUGGESTED_CODE
}
