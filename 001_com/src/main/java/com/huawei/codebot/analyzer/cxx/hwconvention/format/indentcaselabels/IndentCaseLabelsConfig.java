/*
 * Supplies the indent-case-labels setting as text by lazily building one shared config instance
 * and reading a boolean key from its JSON, whose file name comes from the INDENT_CASE_LABELS fixer
 * type.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.indentcaselabels;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.framework.BaseJSONConfig;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import org.json.JSONObject;

@Deprecated
public class IndentCaseLabelsConfig extends BaseJSONConfig {
    private static volatile IndentCaseLabelsConfig config = null;

    private IndentCaseLabelsConfig() throws CodeBotRuntimeException {

    }

    /**
     * Returns the cached instance when one exists; otherwise builds it under the class lock and
     * stores it in the volatile field.
     */
    public static synchronized IndentCaseLabelsConfig get() throws CodeBotRuntimeException {
        if (config != null) {
            return config;
        }
        synchronized (IndentCaseLabelsConfig.class) {
            config = new IndentCaseLabelsConfig();
            return config;
        }
    }


    @Override
    public String getFileName() {
        return DefectFixerType4C.INDENT_CASE_LABELS.toString();
    }


    /**
     * 配置内容实例:
     * Example:
     * {
     * "IndentCaseLabels": true
     * }
     */

    @Override
    public String getJsonValue(String keyName) {
        // Reads from the shared instance, so get() must have run first; with no JSON loaded the
        // result stays "true", otherwise it is "true" or "false" from the key.
        JSONObject jsonObj = config.getJSON();
        String indentCaseLabels = "true";
        if (jsonObj != null) {
            indentCaseLabels = Boolean.toString(jsonObj.getBoolean(keyName));
        }
        return indentCaseLabels;
    }
}
