/*
 * Immutable record of one completion and the text around the caret when it was generated; every
 * field is set once in the constructor, and Lombok supplies the getters.
 */
package com.huawei.codemate.localcore.cache;

import lombok.Getter;

/**
 * 缓存的一条补全：回答id、生成的代码、会话id，以及生成时光标上下的文本
 */
@Getter
public class CacheItem {
    private final String answerId;

    private final String generatedSnippet;

    private final String chatSessionId;

    private final String aboveText;

    /**
     * CacheService hands back a cached item only when this text equals the current text after the
     * caret.
     */
    private final String followingText;

    public CacheItem(String answerId, String generatedSnippet, String chatSessionId, String aboveText,
                     String followingText) {
        this.answerId = answerId;
        this.generatedSnippet = generatedSnippet;
        this.chatSessionId = chatSessionId;
        this.aboveText = aboveText;
        this.followingText = followingText;
    }
}
