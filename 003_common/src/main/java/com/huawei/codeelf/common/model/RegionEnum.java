package com.huawei.codeelf.common.model;

/**
 * Network regions the plug-in probes; the type is what CodeElfPersistentState.region stores.
 */
public enum RegionEnum {
    YELLOW("yellow"),
    GREEN("green");

    private final String type;

    RegionEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
