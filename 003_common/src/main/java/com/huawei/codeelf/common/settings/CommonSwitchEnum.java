package com.huawei.codeelf.common.settings;

/**
 * Values a switch setting is stored with in PropertiesComponent.
 */
public enum CommonSwitchEnum {
    enable("true"),
    disable("false");

    /** Stored text of the switch state. */
    public final String value;

    CommonSwitchEnum(String value) {
        this.value = value;
    }
}
