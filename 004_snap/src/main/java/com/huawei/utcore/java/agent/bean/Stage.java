package com.huawei.utcore.java.agent.bean;

/**
 * Stage of a DT-agent run: first generation, compile fixing, generating more cases, mutation
 * testing.
 */
public enum Stage {
    GENERATE,
    FIX,
    INCR_GENERATE,
    MUTATION
}
