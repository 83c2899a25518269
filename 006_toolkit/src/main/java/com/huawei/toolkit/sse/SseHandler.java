/*
 * Abstract AsyncHandler base whose only added state is a progress indicator. The indicator is set
 * before execution and read by subclasses through the protected field.
 */
package com.huawei.toolkit.sse;

import com.intellij.openapi.progress.ProgressIndicator;

import org.asynchttpclient.AsyncHandler;

/**
 * SSE 请求的处理器：调用方实现各回调；执行前 SseClient 设入后台任务的进度指示器，以便响应取消
 */
public abstract class SseHandler implements AsyncHandler<AsyncHandler.State> {
    protected ProgressIndicator indicator;

    public void setIndicator(ProgressIndicator indicator) {
        this.indicator = indicator;
    }
}
