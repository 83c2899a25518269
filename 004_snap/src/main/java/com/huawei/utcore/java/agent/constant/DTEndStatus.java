package com.huawei.utcore.java.agent.constant;

/**
 * How a DT-agent task ended, recorded for the final report.
 */
public enum DTEndStatus {
    FIRST_GEN_MERGED("firstGenMerged"),
    LOCAL_FIXED("localFixed"),
    FIRST_MODEL_FIXED("firstModelFixed"),
    ENHANCED_MODEL_FIXED("enhancedModelFixed"),
    COMPILE_FAILED("compileFailed");

    private final String name;

    DTEndStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
