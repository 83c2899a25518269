/*
 * Gives shared access to the file head comment rule's JSON configuration, whose file name is the
 * rule id, and looks up string values in it by key.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.fileheadcomment;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.framework.BaseJSONConfig;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileHeadCommentConfig extends BaseJSONConfig {
    private static final Logger logger = LoggerFactory.getLogger(FileHeadCommentConfig.class);
    private static volatile FileHeadCommentConfig config = null;

    private FileHeadCommentConfig() throws CodeBotRuntimeException {
    }

    @Override
    public String getFileName() {
        return DefectFixerType4C.C_RULE_ID_FILE_HEAD_COMMENT.toString();
    }

    /**
     * Returns the cached instance when one exists. Otherwise it builds a new one and caches it
     * under the class lock.
     */
    public synchronized static FileHeadCommentConfig get() throws CodeBotRuntimeException {
        if (config != null) {
            return config;
        }
        synchronized (FileHeadCommentConfig.class) {
            config = new FileHeadCommentConfig();
            return config;
        }
    }

    @Override
    public String getJsonValue(String keyName) {
        // Reads from the shared instance rather than this one. A missing key or absent JSON yields
        // an empty string.
        JSONObject jsonObj = config.getJSON();
        String value = "";
        if (jsonObj != null) {
            if (!jsonObj.has(keyName)) {
                return "";
            }
            value = jsonObj.getString(keyName);
        }
        return value;
    }
}
