package com.huawei.utcore.common.bean;

/**
 * Test frameworks a generated Java test may use; the value is the name the server sends in
 * "test_framework".
 */
public enum TestFrameworkEnum {
    JUNIT4("junit4", "org.junit.Test", "org.junit.Assert"),
    JUNIT5("junit5", "org.junit.jupiter.api.Test", "org.junit.jupiter.api.Assertions"),
    TESTNG("testng", "org.testng.annotations.Test", "org.testng.Assert");

    private final String value;

    private final String testAnnotation;

    private final String assertClass;

    TestFrameworkEnum(String value, String testAnnotation, String assertClass) {
        this.value = value;
        this.testAnnotation = testAnnotation;
        this.assertClass = assertClass;
    }

    public String getValue() {
        return value;
    }

    public String getTestAnnotation() {
        return testAnnotation;
    }

    public String getAssertClass() {
        return assertClass;
    }

    /**
     * Looks a framework up by its value, ignoring case ("junit" alone means JUnit 4); an unknown
     * value gives JUNIT5.
     */
    public static TestFrameworkEnum getInstanceByValue(String value) {
        if ("junit".equalsIgnoreCase(value)) {
            return JUNIT4;
        }
        for (TestFrameworkEnum item : values()) {
            if (item.value.equalsIgnoreCase(value) || item.name().equalsIgnoreCase(value)) {
                return item;
            }
        }
        return JUNIT5;
    }
}
