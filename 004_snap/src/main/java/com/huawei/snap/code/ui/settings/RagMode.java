/*
 * On/off setting; from returns the constant whose value equals the string exactly, and empty for
 * any other text or null.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum RagMode {
    on("on"),
    off("off");

    public String value;

    RagMode(String value) {
        this.value = value;
    }

    public static Optional<RagMode> from(String hint) {
        for (RagMode ragMode : RagMode.values()) {
            if (ragMode.value.equals(hint)) {
                return Optional.of(ragMode);
            }
        }
        return Optional.empty();
    }
}
