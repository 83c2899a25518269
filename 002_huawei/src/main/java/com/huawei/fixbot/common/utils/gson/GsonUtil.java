package com.huawei.fixbot.common.utils.gson;

import com.google.gson.Gson;

/**
 * One shared Gson instance; Gson is thread-safe, so every caller may use it concurrently.
 */
public final class GsonUtil {
    private static final Gson GSON = new Gson();

    private GsonUtil() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
