/*
 * Setting stored as the text "true" or "false"; from maps those two exact strings to enable or
 * disable and returns empty for any other input, including null.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum EnableXlContextEnum {

    /**
     * enable
     */
    enable("true"),

    /**
     * disable
     */
    disable("false");

    public String value;

    EnableXlContextEnum(String value) {
        this.value = value;
    }

    public static Optional<EnableXlContextEnum> from(String hint) {
        for (EnableXlContextEnum enableXlContextEnum : EnableXlContextEnum.values()) {
            if (enableXlContextEnum.value.equals(hint)) {
                return Optional.of(enableXlContextEnum);
            }
        }
        return Optional.empty();
    }
}
