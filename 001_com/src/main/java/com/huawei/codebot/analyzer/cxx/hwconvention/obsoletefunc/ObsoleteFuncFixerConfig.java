/*
 * Holds the user-defined map from obsolete C++ function names to replacement names, read from JSON
 * through BaseJSONConfig. One shared instance is made on the first get call and returned from then
 * on. getObsoleteFuncFixPatterns builds a new map from its obsoleteFuncs array on each call.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.obsoletefunc;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.framework.BaseJSONConfig;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 已过时API禁止使用，自定义配置信息
 */
@Deprecated
public class ObsoleteFuncFixerConfig extends BaseJSONConfig {
    private static volatile ObsoleteFuncFixerConfig config = null;

    private ObsoleteFuncFixerConfig() throws CodeBotRuntimeException {
    }

    /**
     * The method is synchronized, so creation happens at most once and later calls get the cached
     * instance.
     */
    public synchronized static ObsoleteFuncFixerConfig get() throws CodeBotRuntimeException {
        if (config != null) {
            return config;
        }
        synchronized (ObsoleteFuncFixerConfig.class) {
            config = new ObsoleteFuncFixerConfig();
            return config;
        }
    }

    @Override
    public String getFileName() {
        return DefectFixerType4C.OBSOLETE_FUNC.toString();
    }

    public HashMap<String, String> getObsoleteFuncFixPatterns() {
        HashMap<String, String> obsoleteFuncFixPatterns = new HashMap<>();
        // Reads the shared static instance, so get must have been called first.
        JSONObject jsonObj = config.getJSON();
        if (jsonObj != null) {
            JSONArray obsoleteFuncs = jsonObj.getJSONArray("obsoleteFuncs");
            // Each entry needs string fields obsoleteFuncName and newFuncName, or org.json throws
            // JSONException; a repeated old name keeps the last replacement.
            for (int i = 0; i < obsoleteFuncs.length(); ++i) {
                JSONObject obsoleteFunc = obsoleteFuncs.getJSONObject(i);
                String obsoleteFuncName = obsoleteFunc.getString("obsoleteFuncName");
                String newFuncName = obsoleteFunc.getString("newFuncName");
                obsoleteFuncFixPatterns.put(obsoleteFuncName, newFuncName);
            }
        }
        return obsoleteFuncFixPatterns;
    }

}
