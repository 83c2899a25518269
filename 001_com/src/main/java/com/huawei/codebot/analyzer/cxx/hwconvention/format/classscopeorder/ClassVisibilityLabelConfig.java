/*
 * Supplies the alias lists for the three C++ access labels, through a shared instance made on
 * first use, to ClassScopeOrderFixer, which turns them into #define lines and label ranks.
 * getLabelAlias reads the JSON arrays "public", "protected" and "private" into lists.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.classscopeorder;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.framework.BaseJSONConfig;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 修饰符顺序不正确的配置类
 */
@Deprecated
public class ClassVisibilityLabelConfig extends BaseJSONConfig {
    /**
     * The shared instance handed out by get().
     */
    private static volatile ClassVisibilityLabelConfig config = null;

    private ClassVisibilityLabelConfig() throws CodeBotRuntimeException {
    }

    /**
     * Returns the existing instance, or builds it on the first call.
     */
    public static synchronized ClassVisibilityLabelConfig get() throws CodeBotRuntimeException {
        if (config != null) {
            return config;
        }
        synchronized (ClassVisibilityLabelConfig.class) {
            config = new ClassVisibilityLabelConfig();
            return config;
        }
    }

    @Override
    public String getFileName() {
        // The CLASS_SCOPE_ORDER type's string form serves as the configuration file name.
        return DefectFixerType4C.CLASS_SCOPE_ORDER.toString();
    }

    /**
     * 生成标识符的别名Map
     * @return 生成类访问标识符的别名Map
     */
    public Map<String, List<String>> getLabelAlias() {
        Map<String, List<String>> labelAliasMap = new HashMap<>();
        // Reads the JSON of the shared instance; with no JSON the map comes back empty.
        JSONObject jsonObj = config.getJSON();
        if (jsonObj != null) {
            // org.json's getJSONArray throws JSONException for a missing key, so all three arrays
            // must be present.
            JSONArray publicAlias = jsonObj.getJSONArray("public");
            JSONArray protectedAlias = jsonObj.getJSONArray("protected");
            JSONArray privateAlias = jsonObj.getJSONArray("private");
            List<String> publicAliasList = new ArrayList<>();
            // Aliases keep their array order.
            for (int i = 0; i < publicAlias.length(); i++) {
                String alias = publicAlias.getString(i);
                publicAliasList.add(alias);
            }
            labelAliasMap.put("public", publicAliasList);
            List<String> protectedAliasList = new ArrayList<>();
            for (int i = 0; i < protectedAlias.length(); i++) {
                String alias = protectedAlias.getString(i);
                protectedAliasList.add(alias);
            }
            labelAliasMap.put("protected", protectedAliasList);
            List<String> privateAliasList = new ArrayList<>();
            for (int i = 0; i < privateAlias.length(); i++) {
                String alias = privateAlias.getString(i);
                privateAliasList.add(alias);
            }
            labelAliasMap.put("private", privateAliasList);
        }
        return labelAliasMap;
    }
}
