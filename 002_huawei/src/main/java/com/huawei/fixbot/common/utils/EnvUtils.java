/*
 * Loads the configuration once, when the class initializes. env.properties names the active
 * environment under the key env, and env-<name>.properties from the classpath is then the only
 * source for getProperty.
 */
package com.huawei.fixbot.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EnvUtils {
    private static final Logger LOGGER = LogManager.getLogger(EnvUtils.class);

    private static final Properties PROPERTIES = initInstance();

    private static Properties initInstance() {
        // For example, env=dev selects env-dev.properties; spaces around the name are trimmed.
        String active = load("env.properties").getProperty("env").trim();
        return EnvUtils.load("env-" + active + ".properties");
    }

    private static Properties load(String file) {
        Properties properties = new Properties();
        try (InputStream is = EnvUtils.class.getClassLoader().getResourceAsStream(file)) {
            properties.load(is);
        } catch (IOException e) {
            LOGGER.error("load properties error", e);
        }
        return properties;

    }

    public static String getProperty(EnvPropertiesKey key) {
        // A key missing from the loaded file gives an empty string, not null.
        return PROPERTIES.getProperty(key.value, "");
    }
}
