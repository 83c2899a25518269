/*
 * On/off setting; from accepts only "on" or "off" exactly and returns an empty Optional for
 * anything else, including null, leaving the fallback to the caller.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum BigModel {
    on("on"),
    off("off");

    public String value;
    
    BigModel(String value) {
        this.value = value;
    }

    public static Optional<BigModel> from(String hint) {
        for (BigModel bigModel : BigModel.values()) {
            if (bigModel.value.equals(hint)) {
                return Optional.of(bigModel);
            }
        }
        return Optional.empty();
    }
}
