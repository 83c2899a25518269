package com.huawei.fixbot.common.utils.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.huawei.codebot.framework.utils.SarifTypeAdapterFactory;

/**
 * One shared Gson instance; Gson is thread-safe, so every caller may use it concurrently. SARIF
 * enums and dates are read and written in their SARIF 2.1.0 form.
 */
public final class GsonUtil {
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .registerTypeAdapterFactory(new SarifTypeAdapterFactory()).create();

    private GsonUtil() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
