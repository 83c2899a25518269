package com.huawei.fixbot.common.entity;

public enum CheckLevel {
    /**
     * 不检查
     */
    NONE(0),

    /**
     * 实时检查
     * <ul>
     *     <li>代码变更时检查</li>
     * </ul>
     */
    REALTIME(10),

    /**
     * 打开文件时检查
     */
    ONOPEN(20),

    /**
     * 保存时检查
     */
    ONSAVE(30),

    /**
     * 手工触发检查
     * 检查当前文件
     * 检查所有文件
     * 检查文件夹
     */
    MANUAL(90),

    /**
     * 全部的级别，都会被检查
     */
    ALL(100);

    private final int priority;

    CheckLevel(int priority) {
        this.priority = priority;
    }

    /**
     * 当前级别的检查是否触发另外一个级别的检查
     *
     * <code>
     *     If the current level is NONE(0), NONE(0) is enabled, REALTIME(10) / ONOPEN(20) / ONSAVE(30) are not enabled
     * </code>
     *
     * @param checkLevel 另外一个级别
     * @return true 如果当前级别被启用
     */
    public boolean hasEnabled(CheckLevel checkLevel) {
        // A level enables every level of equal or lower priority. For example, ONSAVE(30) enables
        // ONOPEN(20) and REALTIME(10) but not MANUAL(90), and NONE enables only itself.
        return this.priority >= checkLevel.priority;
    }
}
