/*
 * Lazily creates and holds one shared JSON config, whose file name comes from the
 * CXX_ONE_CLICK_FORMAT fixer type. Any missing file or key is read back as an empty string.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.framework.BaseJSONConfig;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import org.json.JSONObject;

public class CxxOneClickConfig extends BaseJSONConfig {
    private static volatile CxxOneClickConfig config = null;

    private CxxOneClickConfig() throws CodeBotRuntimeException {
        super();
    }

    /**
     * The method is synchronized, so the null check and creation already run under the class lock;
     * the inner block re-locks the same monitor.
     */
    public static synchronized CxxOneClickConfig get() throws CodeBotRuntimeException {
        if (config != null) {
            return config;
        } else {
            synchronized (CxxOneClickConfig.class) {
                config = new CxxOneClickConfig();
                return config;
            }
        }
    }

    @Override
    public String getFileName() {
        return DefectFixerType4C.CXX_ONE_CLICK_FORMAT.toString();
    }

    @Override
    public String getJsonValue(String keyName) {
        // Reads through the shared static instance rather than this, returning "" when no JSON is
        // loaded or the key is absent. A non-string value makes org.json throw JSONException.
        JSONObject jsonObj = config.getJSON();
        String value = "";
        if (jsonObj == null) {
            return value;
        }
        if (!jsonObj.has(keyName)) {
            return "";
        }
        return jsonObj.getString(keyName);
    }
}
