/*
 * Loads env_common.properties from the classpath once, at class initialisation, and answers each
 * lookup by EnvPropertiesKey from that one shared Properties object.
 */
package com.huawei.codeelf.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvUtils {
    private static final Logger log = LoggerFactory.getLogger(EnvUtils.class);

    private static final Properties PROPERTIES = initInstance();

    private static Properties initInstance() {
        Properties properties = new Properties();
        try (InputStream is = EnvUtils.class.getClassLoader()
                .getResourceAsStream("env_common.properties")) {
            // A read error is only logged, leaving the properties empty so every lookup returns an
            // empty string.
            properties.load(is);
        } catch (IOException e) {
            log.error("load properties error", e);
        }
        return properties;
    }

    public static String getProperty(EnvPropertiesKey key) {
        return PROPERTIES.getProperty(key.value, "");
    }
}
