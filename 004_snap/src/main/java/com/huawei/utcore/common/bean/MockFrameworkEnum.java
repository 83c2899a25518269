package com.huawei.utcore.common.bean;

/**
 * Mock frameworks a generated Java test may use; the value is the name the server sends in
 * "mock_framework".
 */
public enum MockFrameworkEnum {
    MOCKITO("mockito"),
    POWERMOCK("powermock"),
    JMOCKIT("jmockit"),
    NONE("none");

    private final String value;

    MockFrameworkEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Looks a framework up by its value, ignoring case; an unknown value gives MOCKITO, the
     * framework the generator writes by default.
     */
    public static MockFrameworkEnum getInstanceByValue(String value) {
        for (MockFrameworkEnum item : values()) {
            if (item.value.equalsIgnoreCase(value) || item.name().equalsIgnoreCase(value)) {
                return item;
            }
        }
        return MOCKITO;
    }
}
