/*
 * Lazily creates one shared JSON-backed config for the comment-location rule and reads its two
 * settings from it. The fixer calls get(), then getConfigLocation and getConfigIgnoreComment. Both
 * readers use the static instance and fall back to defaults when the JSON is null or a key fails
 * to read.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.commentlocation;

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

public class CommentLocationFixerConfig extends BaseJSONConfig {
    private static final Logger logger = LoggerFactory.getLogger(CommentLocationFixerConfig.class);

    @Override
    public String getFileName() {
        // Names this config by the string form of the rule id.
        return DefectFixerType4C.C_RULE_ID_COMMENT_LOCATION.toString();
    }

    private static volatile CommentLocationFixerConfig config = null;

    /**
     * The whole method is synchronized, so the first caller builds the instance and later callers
     * get the same one. A CodeBotRuntimeException from the constructor passes to the caller and
     * leaves the field null.
     */
    public static synchronized CommentLocationFixerConfig get() throws CodeBotRuntimeException {
        if (config != null) {
            return config;
        }
        synchronized (CommentLocationFixerConfig.class) {
            config = new CommentLocationFixerConfig();
            return config;
        }
    }

    private CommentLocationFixerConfig() throws CodeBotRuntimeException {
        super();
    }

    public String getConfigLocation(String keyName) {
        JSONObject jsonObj = config.getJSON();
        // Stays "default" when the JSON is null, when reading the key throws JSONException
        // (logged), or when the value is neither "above" nor "default" in any letter case;
        // "Right", for example, becomes "default".
        String commentLocationParam = "default";
        try {
            if (jsonObj != null) {
                commentLocationParam = jsonObj.getString(keyName);
                if (!commentLocationParam.equalsIgnoreCase("above") && !commentLocationParam.equalsIgnoreCase("default")) {
                    commentLocationParam = "default";
                }
                if (logger.isInfoEnabled()) {
                    logger.info("commentLocationParam is: " + commentLocationParam);
                }
            }
        } catch (JSONException e) {
            logger.error("get commentLocation json fail: " + e.getMessage());
        }
        return commentLocationParam;
    }

    /**
     * Reads the "ignore_comment" array whatever keyName is passed. A missing key gives an empty
     * list, and if an element fails to read, the entries already added are still returned.
     */
    public List<String> getConfigIgnoreComment(String keyName) {
        List<String> ignoreComments = new ArrayList<>();
        JSONObject jsonObj = config.getJSON();
        try {
            if (jsonObj != null && jsonObj.keySet().contains("ignore_comment")) {
                JSONArray ignoreCommentArray = jsonObj.getJSONArray("ignore_comment");
                for (int i = 0; i < ignoreCommentArray.length(); i++) {
                    String ignore = ignoreCommentArray.getString(i);
                    ignoreComments.add(ignore);
                }
            }
        } catch (JSONException e) {
            logger.error("get ignoreComments json fail");
        }
        return ignoreComments;
    }
}
