/*
 * Package features keyed by a wire name; the single constant maps to rag_agent.
 */
package com.huawei.snap.chat.model;

/**
 * 套餐特性
 */
public enum SKUFeatureEnum {
    RAG_AGENT("rag_agent");

    private final String name;

    SKUFeatureEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
