/*
 * Loads the aicode.properties classpath resource once, when the class is initialized, and serves
 * its values by key; getUrl also substitutes the configured http.host value into URL templates.
 */
package com.huawei.snap.chat.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AICode配置工具类
 *
 */
public final class AICodeConfig {
    private static final Logger log = LoggerFactory.getLogger(AICodeConfig.class);
    private static final Properties PROPERTIES = initInstance();

    private static Properties initInstance() {
        Properties properties = new Properties();
        try (InputStream is = AICodeConfig.class.getClassLoader().getResourceAsStream("aicode.properties")) {
            properties.load(is);
        } catch (IOException e) {
            // After an IOException the Properties object is still returned, so lookups keep
            // working and unknown keys yield the empty default.
            log.error("load properties error", e);
        }
        return properties;
    }

    public static String get(String key) {
        // Missing keys return an empty string, not null.
        return PROPERTIES.getProperty(key, "");
    }

    public static String getUrl(String urlKey) {
        String url = get(urlKey);
        if (url != null && url.contains("{http.host}")) {
            String httpHost = get("http.host");
            // Replaces every occurrence: with http.host set to "h", "{http.host}/api" becomes
            // "h/api"; an unset http.host turns the placeholder into an empty string.
            return url.replace("{http.host}", httpHost);
        }
        return url;
    }
}
