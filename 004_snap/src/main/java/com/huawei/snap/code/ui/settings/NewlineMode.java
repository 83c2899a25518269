/*
 * On/off newline setting; from resolves the exact strings "on" and "off" and returns empty for any
 * other text or null.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum NewlineMode {
    on("on"),
    off("off");

    public String value;

    NewlineMode(String value) {
        this.value = value;
    }

    public static Optional<NewlineMode> from(String hint) {
        for (NewlineMode newlineMode : NewlineMode.values()) {
            if (newlineMode.value.equals(hint)) {
                return Optional.of(newlineMode);
            }
        }
        return Optional.empty();
    }
}
