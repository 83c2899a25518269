package com.huawei.utcore.java.bean;

import com.huawei.utcore.common.utils.I18nUtil;

/**
 * Whether unit tests can be generated for a Java file, class or method, and why not.
 */
public enum AvailabilityEnum {
    SUPPORTED("ut.availability.supported"),
    NOT_JAVA_FILE("ut.availability.not.java.file"),
    NO_CLASS("ut.availability.no.class"),
    TEST_FILE("ut.availability.test.file"),
    INTERFACE_OR_ANNOTATION("ut.availability.interface"),
    ABSTRACT_METHOD("ut.availability.abstract.method"),
    PRIVATE_METHOD("ut.availability.private.method"),
    CONSTRUCTOR("ut.availability.constructor"),
    NO_METHOD("ut.availability.no.method");

    private final String key;

    AvailabilityEnum(String key) {
        this.key = key;
    }

    /**
     * The reason in the user's language.
     */
    public String getDescription() {
        return I18nUtil.message(key);
    }
}
