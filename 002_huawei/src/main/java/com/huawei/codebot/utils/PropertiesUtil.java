/*
 * Reads key-value settings from properties files on the classpath and returns each value trimmed,
 * or an empty string for a missing key. A static block loads fixbot.properties once, when the
 * class is initialized, and getValue reads from it. Each instance instead loads its own named
 * resource for getValueFromPropertyFile. A missing or unreadable resource is only logged, which
 * leaves an empty Properties so every lookup returns the empty string.
 */
package com.huawei.codebot.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesUtil {
    public static final String FIXBOT_RESOURCEBUNDLE = "fixbot";
    private static final String FIXBOT_PROPERTIES = "fixbot.properties";
    private static final Logger logger = LoggerFactory.getLogger(PropertiesUtil.class);
    private static Properties config = null;

    private Properties propertyFile = new Properties();

    static {
        config = new Properties();
        try (InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream(FIXBOT_PROPERTIES)) {
            if (in == null) {
                logger.error("load fixbot properties file failed.");
            } else {
                config.load(in);
            }
        } catch (IOException e) {
            logger.error("load fixbot properties file failed.", e);
        }
    }

    public PropertiesUtil(String propertiesFile) {
        try (InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream(propertiesFile)) {
            if (in == null) {
                logger.error("load fixbot properties file failed. " + propertiesFile);
            } else {
                propertyFile.load(in);
            }
        } catch (IOException e1) {
            logger.error("load fixbot properties file failed. " + propertiesFile, e1);
        }
    }

    public String getValueFromPropertyFile(String key) {
        String value = propertyFile.getProperty(key);
        // A value made only of spaces also comes back as the empty string.
        return value == null ? "" : value.trim();
    }

    public static String getValue(String key) {
        String value = config.getProperty(key);
        return value == null ? "" : value.trim();
    }

    public static void main(String[] args) {
        // Sends the DownloadPath setting from fixbot.properties to the info log.
        String path = PropertiesUtil.getValue("DownloadPath");
        logger.info(path);
    }

}
