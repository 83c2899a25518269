/*
 * Loads the JSON settings for the one-comment-style check and hands out the configured style by
 * key. A single shared instance is created lazily by get(), and its file is named after the
 * check's fixer type. getOneCommentConfig reads a string from that instance's JSON, falling back
 * to "line" when no JSON is loaded or the key cannot be read as a string.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.onetypecomment;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.framework.BaseJSONConfig;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Config for the ONE_TYPE_COMMENT check. */
@Deprecated
public class OneTypeCommentConfig extends BaseJSONConfig {
    private static final Logger logger = LoggerFactory.getLogger(OneTypeCommentConfig.class);

    private OneTypeCommentConfig() throws CodeBotRuntimeException {
        super();
    }

    /**
     * Shared instance, null until the first get() call builds it.
     */
    private static volatile OneTypeCommentConfig config = null;

    /**
     * The method is synchronized on the class, so the inner block holds the same lock. The first
     * call constructs the instance, and later calls return the cached one.
     */
    public static synchronized OneTypeCommentConfig get() throws CodeBotRuntimeException {
        if (config != null) {
            return config;
        }
        synchronized (OneTypeCommentConfig.class) {
            config = new OneTypeCommentConfig();
            return config;
        }
    }

    @Override
    public String getFileName() {
        return DefectFixerType4C.ONE_TYPE_COMMENT.toString();
    }

    /**
     * Reads from the shared instance rather than this, so get() must have run first. Any
     * JSONException is logged and the "line" default is returned.
     */
    public String getOneCommentConfig(String keyName) {
        JSONObject jsonObj = config.getJSON();
        String oneCommentType = "line";
        try {
            if (jsonObj != null) {
                oneCommentType = jsonObj.getString(keyName);
                if (logger.isInfoEnabled()) {
                    logger.info("oneCommentType is: " + oneCommentType);
                }
            }
        } catch (JSONException e) {
            logger.error("get oneComment json fail");
        }
        return oneCommentType;
    }
}
