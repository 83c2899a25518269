/*
 * Extends a cached completion with its language, the extension id and version, and the request
 * reporting data, so that a cache hit still carries what reporting needs.
 */
package com.huawei.snap.dotting.model;

import com.huawei.codemate.localcore.cache.CacheItem;

import lombok.Getter;

/**
 * 缓存的补全，带语言、扩展和打点信息，缓存命中后可还原为完整的补全方案
 */
@Getter
public class CacheItemWithDotting extends CacheItem {
    private final String language;

    private final String extensionId;

    private final String extensionVersion;

    private final RequestInfo requestInfo;

    public CacheItemWithDotting(String answerId, String generatedSnippet, String language, String chatSessionId,
                                String aboveText, String followingText, String extensionId, String extensionVersion,
                                RequestInfo requestInfo) {
        // The answer id, snippet, session and surrounding text go to CacheItem, and only the four
        // extra fields, all final, are kept here.
        super(answerId, generatedSnippet, chatSessionId, aboveText, followingText);
        this.language = language;
        this.extensionId = extensionId;
        this.extensionVersion = extensionVersion;
        this.requestInfo = requestInfo;
    }
}
