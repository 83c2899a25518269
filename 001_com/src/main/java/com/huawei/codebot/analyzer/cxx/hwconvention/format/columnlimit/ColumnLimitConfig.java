/*
 * Supplies one shared configuration object, created on the first call to get() and reused
 * afterwards, that names itself after the column-limit fixer type and returns setting values as
 * strings.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.columnlimit;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.framework.BaseJSONConfig;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import org.json.JSONObject;

/**
 * ColumnLimitConfig
 */
@Deprecated
public class ColumnLimitConfig extends BaseJSONConfig {
    private static volatile ColumnLimitConfig config = null;

    private ColumnLimitConfig() throws CodeBotRuntimeException {}

    /**
     * Provide the shared column limit configuration
     *
     * @return ColumnLimitConfig
     * @throws CodeBotRuntimeException
     *             configuration read exception information
     */
    public static synchronized ColumnLimitConfig get() throws CodeBotRuntimeException {
        // After the first call creates the instance, later calls return that same object.
        if (config != null) {
            return config;
        }
        synchronized (ColumnLimitConfig.class) {
            config = new ColumnLimitConfig();
            return config;
        }
    }

    @Override
    public String getFileName() {
        return DefectFixerType4C.COLUMN_LIMIT.toString();
    }

    @Override
    public String getJsonValue(String keyName) {
        // Reads the JSON of the shared static instance, so get() must have run before this is
        // called.
        final JSONObject jsonObj = config.getJSON();
        // If no JSON was loaded, or it lacks the key, the value falls back to "120"; for example,
        // a JSON without "ColumnLimit" yields "120".
        String columnLimit = "120";
        if (jsonObj != null && jsonObj.keySet().contains(keyName)) {
            columnLimit = jsonObj.getString(keyName);
        }
        return columnLimit;
    }
}
