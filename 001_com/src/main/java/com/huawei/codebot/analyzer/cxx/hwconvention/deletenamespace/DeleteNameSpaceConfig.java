/*
 * Keeps one lazily created instance of a JSON-backed config named after the DELETE_NAMESPACE fixer
 * type, and turns a named array in that JSON into a list of strings. Callers get the instance
 * through get() and then ask it for a list by key.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.deletenamespace;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.framework.BaseJSONConfig;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class DeleteNameSpaceConfig extends BaseJSONConfig {
    private static final Logger logger = LoggerFactory.getLogger(DeleteNameSpaceConfig.class);
    private static volatile DeleteNameSpaceConfig config = null;

    private DeleteNameSpaceConfig() throws CodeBotRuntimeException {
    }

    /**
     * The first call creates the instance and later calls return the cached one; the whole method
     * is synchronized, so concurrent first calls cannot create two instances.
     */
    public static synchronized DeleteNameSpaceConfig get() throws CodeBotRuntimeException {
        if (config != null) {
            return config;
        }
        synchronized (DeleteNameSpaceConfig.class) {
            config = new DeleteNameSpaceConfig();
            return config;
        }
    }

    @Override
    public String getFileName() {
        return DefectFixerType4C.DELETE_NAMESPACE.toString();
    }

    /**
     * @methodName: getDeleteNameSpaceConfig
     *  Description: 读取删除NameSpace的json文件
     */
    public List<String> getDeleteNameSpaceConfig(String keyName) {
        // Reads through the static instance, which get() sets before any caller can hold an
        // object. A missing key makes getJSONArray throw JSONException, which is logged, so the
        // caller gets an empty list; a null JSON also yields an empty list, never null.
        JSONObject jsonObj = config.getJSON();
        List<String> nameSpaces = new ArrayList<>();
        try {
            if (jsonObj != null) {
                JSONArray jsonArray = jsonObj.getJSONArray(keyName);
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        nameSpaces.add(jsonArray.get(i).toString());
                    }
                }
                if (logger.isInfoEnabled()) {
                    logger.info("deleteNameSpaceList is: " + nameSpaces);
                }
            }
        } catch (JSONException e) {
            logger.error("get delete NameSpace List config fail: " + e.getMessage());
        }
        return nameSpaces;
    }
}
