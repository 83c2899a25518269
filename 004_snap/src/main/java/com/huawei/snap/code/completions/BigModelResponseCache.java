/*
 * Keeps up to 200 completion responses keyed by the submitted request, in a Guava cache that
 * evicts entries once that size is reached.
 */
package com.huawei.snap.code.completions;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.huawei.snap.code.completions.model.CompletionResponse;
import com.huawei.snap.code.completions.model.SubmitCompletionRequest;

/**
 * 大模型补全请求响应结果缓存
 */
public class BigModelResponseCache {
    Cache<SubmitCompletionRequest, CompletionResponse> cache;

    public BigModelResponseCache() {
        cache = CacheBuilder.newBuilder().maximumSize(200).build();
    }

    public void put(SubmitCompletionRequest request, CompletionResponse bigModelRet) {
        this.cache.put(request, bigModelRet);
    }

    /**
     * Returns null for a request that was never stored or has already been evicted.
     */
    public CompletionResponse get(SubmitCompletionRequest request) {
        return this.cache.getIfPresent(request);
    }

}
