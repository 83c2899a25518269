/*
 * Loads one JSON configuration file per instance and offers typed lookups on it. The constructor
 * derives the file name from getFileName(), tries the customized variant before the standard one,
 * and searches a folder under the user.fixbot.dir system property before a config folder beside
 * each jar on the class path. Because getFileName is public and the constructor protected, a
 * subclass can load a different file through the same steps. Every lookup helper treats a missing
 * JSON object as empty, and toMap and toList turn JSON trees into plain maps and lists
 * recursively.
 */
package com.huawei.codebot.framework;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.huawei.codebot.framework.exception.CodeBotFileException;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.utils.FileUtils;
import com.huawei.codebot.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseJSONConfig {
    private static final Logger logger = LoggerFactory.getLogger(BaseJSONConfig.class);
    public static final String FILENAME_BASE = "base";
    /**
     * Shared instance handed out by getInstance; null until the first successful construction.
     */
    private static volatile BaseJSONConfig baseConfig = null;
    /**
     * Parsed file content; stays null when no base file exists, which the getters below check
     * before reading.
     */
    protected JSONObject jSON = null;

    /**
     * Builds the instance on the first call and returns the same one afterwards; since the whole
     * method is synchronized, concurrent first calls do not both construct. A constructor
     * exception propagates and leaves the field null, so the next call tries again.
     */
    public static synchronized BaseJSONConfig getInstance() throws CodeBotRuntimeException {
        if (baseConfig != null) {
            return baseConfig;
        }
        synchronized (BaseJSONConfig.class) {
            baseConfig =  new BaseJSONConfig();
            return baseConfig;
        }
    }

    protected BaseJSONConfig() throws CodeBotRuntimeException {
            // For the default name the order is base-customized.json, then base-standard.json; the
            // first path found wins.
            String configFileName = getFileName() + "-customized.json";
            String configFilePath = getConfigFilePathByName(configFileName);
            if (StringUtil.isEmpty(configFilePath)) {
                configFileName = getFileName() + "-standard.json";
                configFilePath = getConfigFilePathByName(configFileName);
            }
            if (StringUtil.isEmpty(configFilePath)) {
                // Only a name starting with base may have no file at all, and then jSON stays null
                // so the getters return empty or default values; any other name throws.
                if (!getFileName().startsWith(FILENAME_BASE)) {
                    throw new CodeBotFileException("can not load jSON config file : " + configFileName);
                }
                return;
            }
            File configFile = new File(configFilePath);
            // A found path that is not a regular file falls through to the throw at the end.
            if (configFile.exists() && configFile.isFile()) {
                try {
                    jSON = new JSONObject(FileUtils.getFileContent(configFilePath));
                    return;
                } catch (IOException e) {
                    throw new CodeBotFileException("can not get config file : " + configFileName, e);
                }
            }
            throw new CodeBotFileException("can not load jSON config file : " + configFileName);

    }

    /**
     * Returns the first existing path for the name, or an empty string when none exists, which the
     * constructor tests with StringUtil.isEmpty.
     */
    private String getConfigFilePathByName(String configFileName) {
        // 1. look in ${user.fixbot.dir}/resources/config/
        Path configFilePath = Paths.get(System.getProperty("user.fixbot.dir"),
                "resources", "config", configFileName);
        // Example: with user.fixbot.dir set to /opt/bot, the first candidate for the default name
        // is /opt/bot/resources/config/base-customized.json.
        if (Files.exists(configFilePath)) {
            return configFilePath.toString();
        }
        // 2. look in the config folder next to each jar on java.class.path
        String[] classpaths = System.getProperty("java.class.path").split(System.getProperty("path.separator"));
        for (String classpath : classpaths) {
            // Only class path entries ending in .jar are tried; a jar at /opt/bot/lib/x.jar gives
            // the candidate /opt/bot/lib/config/<name>.
            if (classpath.endsWith(".jar")) {
                Path jarPath = Paths.get(classpath);
                // A jar entry with no parent directory, such as a bare file name, is skipped.
                if (jarPath.getParent() != null) {
                    configFilePath = Paths.get(
                            jarPath.getParent().toString(), "config", configFileName);
                    if (Files.exists(configFilePath)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Config file found: " + configFilePath);
                        }
                        return configFilePath.toString();
                    }
                }
            }
        }

        return "";
    }

    public JSONObject getJSON() {
        return jSON;
    }

    public String getFileName() {
        return FILENAME_BASE;
    }


    /**
     * Returns a new list holding the array's elements under key in order, with empty strings
     * dropped; a missing key or a missing config yields an empty list.
     */
    public List<String> getList(String key) {
        List<String> values = Lists.newArrayList();
        if (null == getJSON()) {
            return values;
        }

        JSONObject jsonObject = getJSON();
        if (jsonObject.keySet().contains(key)) {
            JSONArray jsonArray = jsonObject.getJSONArray(key);
            for (int i = 0; i < jsonArray.length(); i++) {
                String value = jsonArray.getString(i);
                if (!StringUtil.isEmpty(value)) {
                    values.add(value);
                }
            }
        }

        return values;

    }

    /**
     * Duplicates collapse and order is lost, because the list is copied into a HashSet.
     */
    public Set<String> getSet(String key) {
        return Sets.newHashSet(getList(key));
    }

    /**
     * Returns null both when no config is loaded and when the key is absent, so callers cannot
     * tell the two apart.
     */
    public String getString(String key) {
        if (null == getJSON()) {
            return null;
        }

        JSONObject jsonObject = getJSON();

        if (!jsonObject.keySet().contains(key)) {
            return null;
        }
        return jsonObject.getString(key);
    }

    /**
     * defaultValue covers both a missing config and a missing key; a present key is read with
     * JSONObject.getBoolean.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        if (null == getJSON()) {
            return defaultValue;
        }

        JSONObject jsonObject = getJSON();

        if (!jsonObject.keySet().contains(key)) {
            return defaultValue;
        }
        return jsonObject.getBoolean(key);
    }

    /**
     * Recursive step shared by toMap and toList: JSONObject.NULL becomes Java null, arrays become
     * lists, objects become maps, and any other value is returned unchanged.
     */
    private static Object fromJson(Object json) {
        if (json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        }
        if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        }
        return json;
    }

    /**
     * Builds a new HashMap, so key order from the JSON is not kept; each value goes through
     * fromJson.
     */
    public static Map<String, Object> toMap(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            map.put(key, fromJson(jsonObject.get(key)));
        }
        return map;
    }

    /**
     * Keeps element order; each element goes through fromJson, so nested arrays become nested
     * lists.
     */
    public static List toList(JSONArray jsonArray){
        List list = new ArrayList();
        for(int i = 0; i < jsonArray.length(); i++){
            list.add(fromJson(jsonArray.get(i)));
        }
        return list;
    }

    /**
     * Entries under ignoredFiles that FileUtils.isValidPath rejects are dropped; getIgnoredDirs
     * applies the same filter to ignoredDirs.
     */
    public List<String> getIgnoredFiles(){
        List<String> ignoredFiles = getList("ignoredFiles");
        return ignoredFiles.stream().filter(FileUtils::isValidPath).collect(Collectors.toList());
    }

    public List<String> getIgnoredDirs(){
        List<String> ignoredFiles = getList("ignoredDirs");
        return ignoredFiles.stream().filter(FileUtils::isValidPath).collect(Collectors.toList());
    }

    /**
     * Same as getString, so null means either no config or no such key.
     */
    public String getJsonValue(String keyName) {
        return getString(keyName);
    }
}
