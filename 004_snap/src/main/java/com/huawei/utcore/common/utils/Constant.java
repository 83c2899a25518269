package com.huawei.utcore.common.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Shared constants of the unit-test engine.
 */
public final class Constant {
    /**
     * The engine's JSON reader and writer (HTML characters are not escaped).
     */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Constant() {
    }
}
