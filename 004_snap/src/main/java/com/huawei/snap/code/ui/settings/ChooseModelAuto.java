/*
 * On/off setting; from compares the string with each constant's value and returns the first exact
 * match, or empty when "On", "ON" or null is passed.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum ChooseModelAuto {
    on("on"),
    off("off");

    public String value;

    ChooseModelAuto(String value) {
        this.value = value;
    }

    public static Optional<ChooseModelAuto> from(String hint) {
        for (ChooseModelAuto choosemodelauto : ChooseModelAuto.values()) {
            if (choosemodelauto.value.equals(hint)) {
                return Optional.of(choosemodelauto);
            }
        }
        return Optional.empty();
    }
}
