/*
 * Two-state on/off switch whose value text matches stored settings strings; from maps such text
 * back to a constant, returning empty for unknown or null input.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum SimplifiedMessaging {
    on("on"),
    off("off");

    public String value;

    SimplifiedMessaging(String value) {
        this.value = value;
    }

    public static Optional<SimplifiedMessaging> from(String value) {
        for (SimplifiedMessaging enumValue : values()) {
            if (enumValue.value.equals(value)) {
                return Optional.of(enumValue);
            }
        }
        return Optional.empty();
    }
}
