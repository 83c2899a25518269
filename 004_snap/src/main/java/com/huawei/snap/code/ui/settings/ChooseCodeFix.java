/*
 * On/off setting for code fixes; from turns a stored string back into its constant by exact match,
 * giving empty for unknown text or null.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum ChooseCodeFix {
    on("on"),
    off("off");

    public String value;

    ChooseCodeFix(String value) {
        this.value = value;
    }

    public static Optional<ChooseCodeFix> from(String hint) {
        for (ChooseCodeFix chooseCodeFix : ChooseCodeFix.values()) {
            if (chooseCodeFix.value.equals(hint)) {
                return Optional.of(chooseCodeFix);
            }
        }
        return Optional.empty();
    }
}
