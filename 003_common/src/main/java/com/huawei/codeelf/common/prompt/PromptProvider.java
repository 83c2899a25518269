/*
 * Holds a prompt provider's id, its language and a map of which PromptTaskEnum tasks it supports.
 * PromptService files instances by language and publishes the id when generation starts.
 */
package com.huawei.codeelf.common.prompt;

import com.huawei.codeelf.common.model.PromptTaskEnum;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("AlibabaUndefineMagicConstant")
public class PromptProvider {
    private final String id;
    private final String language;
    private final Map<PromptTaskEnum, Boolean> capabilities;
    
    /**
     * The capabilities map is stored as passed in, so later changes the caller makes to it show
     * through getCapabilities.
     */
    public PromptProvider(@NotNull String id, String language, Map<PromptTaskEnum, Boolean> capabilities) {
        this.id = id;
        this.language = language;
        this.capabilities = capabilities;
    }
    
    public String getId() {
        return id;
    }
    
    public String getLanguage() {
        return language;
    }
    
    public Map<PromptTaskEnum, Boolean> getCapabilities() {
        return capabilities;
    }
}
