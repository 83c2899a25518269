/*
 * On/off setting; each constant's value equals its name, and from resolves "on" or "off" to a
 * constant while any other string, including null, yields an empty Optional.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum ChooseModelFunction {
    on("on"),
    off("off");

    public String value;

    ChooseModelFunction(String value) {
        this.value = value;
    }

    public static Optional<ChooseModelFunction> from(String hint) {
        for (ChooseModelFunction choosemodelfunction : ChooseModelFunction.values()) {
            if (choosemodelfunction.value.equals(hint)) {
                return Optional.of(choosemodelfunction);
            }
        }
        return Optional.empty();
    }
}
