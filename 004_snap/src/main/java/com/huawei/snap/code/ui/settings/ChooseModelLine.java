/*
 * On/off setting; from searches the constants in declaration order and returns the one whose value
 * equals the string exactly, otherwise empty.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum ChooseModelLine {
    on("on"),
    off("off");

    public String value;

    ChooseModelLine(String value) {
        this.value = value;
    }

    public static Optional<ChooseModelLine> from(String hint) {
        for (ChooseModelLine chooseModelLine : ChooseModelLine.values()) {
            if (chooseModelLine.value.equals(hint)) {
                return Optional.of(chooseModelLine);
            }
        }
        return Optional.empty();
    }
}
