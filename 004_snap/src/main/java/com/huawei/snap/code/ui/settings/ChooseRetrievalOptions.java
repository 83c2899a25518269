/*
 * Two-choice retrieval setting whose stored text differs from a constant name: local_snippet_only
 * is stored as "local snippet only", with spaces.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum ChooseRetrievalOptions {
    off("off"),
    local_snippet_only("local snippet only");

    public String value;

    ChooseRetrievalOptions(String value) {
        this.value = value;
    }

    public static Optional<ChooseRetrievalOptions> from(String hint) {
        for (ChooseRetrievalOptions chooseRetrievalOptions : ChooseRetrievalOptions.values()) {
            if (chooseRetrievalOptions.value.equals(hint)) {
                return Optional.of(chooseRetrievalOptions);
            }
        }
        return Optional.empty();
    }

    /**
     * Returning the stored text makes the displayed label the same string that from accepts, so
     * from(x.toString()) gives back x for both constants.
     */
    @Override
    public String toString(){
        return value;

    }
}
