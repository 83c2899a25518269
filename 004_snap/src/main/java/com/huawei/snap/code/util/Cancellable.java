package com.huawei.snap.code.util;

/**
 * 可取消的任务
 */
public interface Cancellable {
    /**
     * 是否已取消
     */
    boolean isCancelled();

    /**
     * 取消
     */
    void cancel();
}
