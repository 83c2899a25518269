/*
 * Persists simple key-value settings in codemate.properties inside the IDE's bin directory.
 * getSettingProperty reloads the file into one static Properties on every call and then reads the
 * key. setSettingProperty refreshes by calling it with a null key, sets the value and rewrites the
 * whole file. Because load merges into the existing set, a key deleted from the file on disk stays
 * in memory and is written back on the next save.
 */
package com.huawei.codeelf.common.util;

import com.intellij.openapi.application.PathManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCacheUtils {
    private static final Logger log = LoggerFactory.getLogger(LocalCacheUtils.class);

    private static final String PLUGIN_PATH = PathManager.getBinPath();
    /**
     * One shared set serves both reads and writes. A write reloads the file first, then rewrites
     * the whole file from memory.
     */
    private static Properties settingpRoperties = new Properties();
    private static final String CACHE_FILE_NAME = "codemate.properties";
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * A missing file is not an error here: the refresh returns early and FileOutputStream creates
     * the file holding only the in-memory keys. Failures are logged, not thrown, so a caller
     * cannot tell that a write failed.
     */
    public static void setSettingProperty(String key, String content) {
        String filePath = PLUGIN_PATH + "/" + CACHE_FILE_NAME;
        FileOutputStream fileOutputStream = null;
        try {
            // A null key makes this call only reload the file, with no lookup.
            getSettingProperty(null);
            settingpRoperties.setProperty(key, content);
            fileOutputStream = new FileOutputStream(filePath);
            settingpRoperties.store(fileOutputStream, null);
        } catch (FileNotFoundException exception) {
            log.error("setSettingProperty FileNotFoundException message = {}", filePath);
        } catch (IOException exception) {
            log.error("setSettingProperty IOException message = {}, error = ", exception.getMessage(), exception);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException exception) {
                    log.error("setSettingProperty finally message = {}, error = ", exception.getMessage(), exception);
                }
            }
        }
    }

    /**
     * Returns null when the file is absent, when the key is null or when the key is not present. A
     * read error is logged and the answer still comes from whatever the set already holds.
     */
    public static String getSettingProperty(String key) {
        String ret = null;
        InputStream inputStream = null;
        String filePath = PLUGIN_PATH + "/" + CACHE_FILE_NAME;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                inputStream = new BufferedInputStream(new FileInputStream(file));
                settingpRoperties.load(inputStream);
            } else {
                log.info("getSettingProperty file is null. path = {}", filePath);
                // The finally block still runs on this early return, but it has no stream to
                // close.
                return ret;
            }
        } catch (FileNotFoundException exception) {
            log.error("getSettingProperty FileNotFoundException message = {}", filePath);
        } catch (IOException exception) {
            log.error("getSettingProperty IOException message = {}, error = ", exception.getMessage(), exception);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException exception) {
                log.error("in close is failed, {}", exception.getMessage());
            }
        }
        // Reached even after a failed load, so the value may come from an earlier read.
        if (key != null) {
            ret = settingpRoperties.getProperty(key);
        }
        return ret;
    }
}
