/*
 * Fix categories with the strings Jackson uses for them: toString carries @JsonValue for writing,
 * and fromValue carries @JsonCreator for reading the same string back.
 */
package com.huawei.codebot.framework;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum FixStatus {

    AUTOFIX("autofix"),
    TEMPLATEFIX("templatefix"),
    NONEFIX("nonefix"),
    RECOMMAND("recommend_fix");

    private String value;

    FixStatus(String value) {
        this.value = value;
    }

    @Override
    @JsonValue
    public String toString() {
        return value;
    }

    @JsonCreator
    public static FixStatus fromValue(String text) {
        for (FixStatus b : FixStatus.values()) {
            if (b.value.equals(text)) {
                return b;
            }
        }
        return null;
    }
}
