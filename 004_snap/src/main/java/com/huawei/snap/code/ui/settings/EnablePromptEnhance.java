/*
 * Setting stored as the text "true" or "false" rather than on/off; from matches exactly, so
 * "TRUE", "yes" or null give an empty Optional.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum EnablePromptEnhance {

    /**
     * enable
     */
    enable("true"),

    /**
     * disable
     */
    disable("false");

    public String value;

    EnablePromptEnhance(String value) {
        this.value = value;
    }

    public static Optional<EnablePromptEnhance> from(String hint) {
        for (EnablePromptEnhance enablePromptEnhance : EnablePromptEnhance.values()) {
            if (enablePromptEnhance.value.equals(hint)) {
                return Optional.of(enablePromptEnhance);
            }
        }
        return Optional.empty();
    }
}
