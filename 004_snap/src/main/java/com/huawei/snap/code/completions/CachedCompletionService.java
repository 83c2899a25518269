/*
 * Wraps the parent's big-model completion fetch with a lookup in the project's CacheService.
 * Unless the request is forced, a cached entry with the same above text, following text and
 * trigger type is published directly and the remote fetch is skipped. A forced request first drops
 * the matching entries from the in-memory cache and from the CacheService, then falls through to
 * the parent fetch. Generated results are also kept in a five-entry local cache keyed by trigger
 * type, above text and the auto-fix flag.
 */
package com.huawei.snap.code.completions;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.huawei.codemate.localcore.cache.CacheService;
import com.huawei.snap.code.completions.model.CompletionResponse;
import com.huawei.snap.dotting.model.CacheItemWithDotting;
import com.huawei.snap.dotting.model.CodeGenerationResult;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.concurrent.Flow;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存结果的实现补全服务
 */
public class CachedCompletionService extends BigmodelPromptCompletionService {

    private static final Logger log = LoggerFactory.getLogger(CachedCompletionService.class);

    private static final int CACHE_MAX_SIZE = 5;

    Cache<String, CompletionResponse> cache;

    Cache<String, CodeGenerationResult> cgResultCache;

    private Boolean cacheResult = false;

    public CachedCompletionService() {
        super();
        this.cache = CacheBuilder.newBuilder().maximumSize(CACHE_MAX_SIZE).build();
        this.cgResultCache = CacheBuilder.newBuilder().maximumSize(CACHE_MAX_SIZE).build();
    }


    @Override
    public void fetchBigModelCompletions(Editor editor, @NotNull EditorRequest request, boolean force, boolean refresh,
                                         @NotNull Flow.Subscriber<ReformatCompletion> subscriber) {

        String cacheKey = generateKey(request);
        Project project = editor.getProject();
        if (force) {
            cache.invalidate(cacheKey);
            CacheService.getInstance(project).deleteKey(request.getAboveText(), request.getFollowingText(), request.getTriggerType());
        } else {
            // The cast assumes the CacheService stores CacheItemWithDotting entries; an entry of
            // any other type throws ClassCastException here.
            CacheItemWithDotting queryCache = (CacheItemWithDotting) CacheService.getInstance(project)
                    .queryCache(request.getAboveText(), request.getFollowingText(), request.getTriggerType());
            if (null != queryCache) {
                // Rebuilds a result from the stored snippet, language, session, extension and
                // request data, so that a cache hit is published in the same way as a fresh
                // generation.
                CodeGenerationResult cachedCodeGenerationResult = new CodeGenerationResult(queryCache.getAnswerId(),
                        queryCache.getGeneratedSnippet(),
                        queryCache.getLanguage(), queryCache.getChatSessionId(),
                        queryCache.getExtensionId(), queryCache.getExtensionVersion(),
                        queryCache.getRequestInfo(), false);
                publishCachedCodeGenerationResult(request, subscriber, cachedCodeGenerationResult);
                return;
            }
        }

        super.fetchBigModelCompletions(editor, request, force, refresh, subscriber);
    }

    public Boolean getCacheResult() {
        return cacheResult;
    }

    @Override
    public void cacheCodeGenerationResult(EditorRequest request, CodeGenerationResult codeGenerationResult) {
        cgResultCache.put(generateKey(request), codeGenerationResult);
    }

    /**
     * Example: trigger type "auto", above text "int a" and auto-fix on give the key "autoint
     * a<use_fix_code_true>". The following text is not part of the key, and a null above text
     * becomes the string "null".
     */
    private String generateKey(EditorRequest request) {
        String aboveText = request.getAboveText();
        return request.getTriggerType() + eliminateSpace(aboveText) + "<use_fix_code_" + request.checkIfAutoFixEnabled() + ">";

    }



    /**
     * 当前直接返回原文本
     */
    private String eliminateSpace(String str) {
        if (StringUtil.isEmpty(str)) {
            return str;
        } else {
            return str;
        }
    }
}
