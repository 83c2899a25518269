/*
 * Loads settings once, when the class initializes: a base resource names the environment, and the
 * matching post_process_env file supplies every value that getProperty returns.
 */
package com.huawei.fixbot.snap.postprocess.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnapEnvUtils {

    private static final Logger LOGGER = LogManager.getLogger(SnapEnvUtils.class);

    private static final Properties PROPERTIES = initInstance();

    private static Properties initInstance() {
        Properties res = load("snap_post_process_env.properties");
        // For example, env=dev loads post_process_env-dev.properties; a missing env key makes trim
        // throw, which fails class initialization.
        String evn = res.getProperty("env").trim();
        return load("post_process_env-" + evn + ".properties");
    }

    private static Properties load(String file) {
        Properties properties = new Properties();
        try (
                InputStream is = SnapEnvUtils.class.getClassLoader().
                        getResourceAsStream(file)) {
            // A missing resource yields a null stream, and the resulting error is not an
            // IOException, so this catch does not handle it.
            properties.load(is);
        } catch (IOException e) {
            LOGGER.error("load properties error", e);
        }
        return properties;
    }

    public static String getProperty(SnapEnvPropertiesKey key) {
        // Absent keys return an empty string rather than null.
        return PROPERTIES.getProperty(key.value, "");
    }

}
