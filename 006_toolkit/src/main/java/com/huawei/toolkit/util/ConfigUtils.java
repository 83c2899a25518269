package com.huawei.toolkit.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration file parameter access tool class
 */
public class ConfigUtils {
    private static final Logger log = LoggerFactory.getLogger(ConfigUtils.class);

    /**
     * Loaded once, when the class initializes. An IOException is logged and leaves the properties
     * empty, so every lookup then returns "".
     */
    private static final Properties PROPERTIES = initInstance();

    private static Properties initInstance() {
        Properties properties = new Properties();
        try (InputStream is = ConfigUtils.class.getClassLoader().getResourceAsStream("config.properties")) {
            properties.load(is);
        } catch (IOException e) {
            log.error("load properties error", e);
        }
        return properties;
    }

    /**
     * Get the value of the configuration item in the configuration file according to the name
     *
     * @param key The name of the parameter specified in the configuration file
     * @return The corresponding value
     */
    public static String getProperty(ConfigPropertiesKey key) {
        // Absent keys give "", never null.
        return PROPERTIES.getProperty(key.value, "");
    }
}
