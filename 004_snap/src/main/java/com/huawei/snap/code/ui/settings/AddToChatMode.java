/*
 * Two-state on/off setting kept as text; from maps a string to its constant by exact,
 * case-sensitive match and returns empty for any other text or null.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum AddToChatMode {
    on("on"),
    off("off");

    public String value;

    AddToChatMode(String value) {
        this.value = value;
    }

    public static Optional<AddToChatMode> from(String hint) {
        for (AddToChatMode addToChatMode : AddToChatMode.values()) {
            if (addToChatMode.value.equals(hint)) {
                return Optional.of(addToChatMode);
            }
        }
        return Optional.empty();
    }
}
