package com.huawei.codebot.framework;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.huawei.codecheck.ide.api.model.param.ToolParameterInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Options of the rules, read by the checkers through static look-ups.
 * <p>
 * The options come from the file given by -configfile, a JSON object of this form:
 * <pre>
 * {
 *   "global": {"max_file_length": "10000", ...},
 *   "local": [{"ruleName": "C_RULE_ID_LINE_LENGTH", "column_width": "100"}, ...]
 * }
 * </pre>
 * or, for a check started from an IDE, from the parameters of a {@link ToolParameterInfo}: every
 * parameter is a global option, and the parameter "ConfigFilePath" names such a file.
 * <p>
 * A local option belongs to one rule; a global option to all. getLocalOrGlobalOption reads the
 * rule's local option first, then the global option of the same key, then the default.
 */
public class RuleOptions {
    private static final Logger logger = LoggerFactory.getLogger(RuleOptions.class);

    private static final String GLOBAL = "global";

    private static final String LOCAL = "local";

    private static final String RULE_NAME = "ruleName";

    private static final String CONFIG_FILE_PATH = "ConfigFilePath";

    private static final String MAX_NUMBER_THREADS = "max_number_threads";

    /**
     * option key to value
     */
    private static volatile Map<String, String> globalOptions = Collections.emptyMap();

    /**
     * rule name to its options (option key to value)
     */
    private static volatile Map<String, Map<String, String>> localOptions = Collections.emptyMap();

    /**
     * Loads the options of a -configfile, replacing those loaded before. A blank path loads
     * nothing and keeps the options already loaded (e.g. from a ToolParameterInfo); a file that
     * can't be read or parsed leaves no options.
     *
     * @param configFile path of the JSON option file, may be blank
     */
    public static synchronized void loadOptions(String configFile) {
        if (StringUtils.isBlank(configFile)) {
            return;
        }
        Map<String, String> global = new HashMap<>();
        Map<String, Map<String, String>> local = new HashMap<>();
        readConfigFile(configFile, global, local);
        globalOptions = global;
        localOptions = local;
    }

    /**
     * Loads the options of an IDE check, replacing those loaded before: the file named by the
     * parameter "ConfigFilePath", if any, then every other parameter as a global option.
     *
     * @param toolParameterInfo parameters of the check
     */
    public static synchronized void loadOptions(ToolParameterInfo toolParameterInfo) {
        Map<String, String> global = new HashMap<>();
        Map<String, Map<String, String>> local = new HashMap<>();
        Map<String, String> parameters = toolParameterInfo == null ? null : toolParameterInfo.getParameters();
        if (parameters != null) {
            String configFile = parameters.get(CONFIG_FILE_PATH);
            if (StringUtils.isNotBlank(configFile)) {
                readConfigFile(configFile, global, local);
            }
            parameters.forEach((key, value) -> {
                if (!CONFIG_FILE_PATH.equals(key) && value != null) {
                    global.put(key, value);
                }
            });
        }
        globalOptions = global;
        localOptions = local;
    }

    private static void readConfigFile(String configFile, Map<String, String> global,
            Map<String, Map<String, String>> local) {
        JsonObject root;
        try {
            String content = new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8);
            root = JsonParser.parseString(content).getAsJsonObject();
        } catch (IOException | JsonParseException | IllegalStateException e) {
            logger.error("failed to load rule options from {}: {}", configFile, e.getMessage());
            return;
        }
        JsonElement globalElement = root.get(GLOBAL);
        if (globalElement != null && globalElement.isJsonObject()) {
            putAll(globalElement.getAsJsonObject(), global);
        }
        JsonElement localElement = root.get(LOCAL);
        if (localElement != null && localElement.isJsonArray()) {
            for (JsonElement ruleElement : localElement.getAsJsonArray()) {
                if (!ruleElement.isJsonObject() || !ruleElement.getAsJsonObject().has(RULE_NAME)) {
                    logger.warn("local option entry without {} is ignored: {}", RULE_NAME, ruleElement);
                    continue;
                }
                JsonObject ruleObject = ruleElement.getAsJsonObject();
                String ruleName = ruleObject.get(RULE_NAME).getAsString();
                putAll(ruleObject, local.computeIfAbsent(ruleName, name -> new HashMap<>()));
            }
        }
        logger.info("rule options loaded from {}: {} global, {} rules", configFile, global.size(), local.size());
    }

    private static void putAll(JsonObject object, Map<String, String> options) {
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            if (RULE_NAME.equals(entry.getKey()) || value.isJsonNull()) {
                continue;
            }
            options.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
    }

    /**
     * option of one rule
     *
     * @param ruleName rule name, e.g. "C_RULE_ID_LINE_LENGTH"
     * @param key option key
     * @param defaultValue value when the rule has no such option
     * @return option value or defaultValue
     */
    public static String getLocalOption(String ruleName, String key, String defaultValue) {
        Map<String, String> options = localOptions.get(ruleName);
        String value = options == null ? null : options.get(key);
        return value == null ? defaultValue : value;
    }

    public static int getLocalOptionAsInteger(String ruleName, String key, int defaultValue) {
        return toInteger(key, getLocalOption(ruleName, key, null), defaultValue);
    }

    public static boolean getLocalOptionAsBoolean(String ruleName, String key, boolean defaultValue) {
        return toBoolean(key, getLocalOption(ruleName, key, null), defaultValue);
    }

    /**
     * option shared by all rules
     *
     * @param key option key
     * @param defaultValue value when there is no such option
     * @return option value or defaultValue
     */
    public static String getGlobalOption(String key, String defaultValue) {
        String value = globalOptions.get(key);
        return value == null ? defaultValue : value;
    }

    public static int getGlobalOptionAsInteger(String key, int defaultValue) {
        return toInteger(key, getGlobalOption(key, null), defaultValue);
    }

    public static boolean getGlobalOptionAsBoolean(String key, boolean defaultValue) {
        return toBoolean(key, getGlobalOption(key, null), defaultValue);
    }

    /**
     * the rule's own option, else the global option of the same key, else null
     *
     * @param ruleName rule name
     * @param key option key
     * @return option value or null
     */
    public static String getLocalOrGlobalOption(String ruleName, String key) {
        return getLocalOrGlobalOption(ruleName, key, null);
    }

    /**
     * the rule's own option, else the global option of the same key, else the default
     *
     * @param ruleName rule name
     * @param key option key
     * @param defaultValue value when neither is set
     * @return option value or defaultValue
     */
    public static String getLocalOrGlobalOption(String ruleName, String key, String defaultValue) {
        return getLocalOption(ruleName, key, getGlobalOption(key, defaultValue));
    }

    public static int getLocalOrGlobalOptionAsInteger(String ruleName, String key, int defaultValue) {
        return toInteger(key, getLocalOrGlobalOption(ruleName, key), defaultValue);
    }

    public static boolean getLocalOrGlobalOptionAsBoolean(String ruleName, String key, boolean defaultValue) {
        return toBoolean(key, getLocalOrGlobalOption(ruleName, key), defaultValue);
    }

    /**
     * Size of the pool that checks files in parallel: the global option "max_number_threads", or,
     * when it is not a positive number, the number of processors + 1.
     *
     * @return at least 1
     */
    public static int getMaxNumberThreads() {
        int threads = getGlobalOptionAsInteger(MAX_NUMBER_THREADS, 0);
        return threads > 0 ? threads : Runtime.getRuntime().availableProcessors() + 1;
    }

    private static int toInteger(String key, String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            logger.warn("option {} is not an integer: {}, {} is used", key, value, defaultValue);
            return defaultValue;
        }
    }

    private static boolean toBoolean(String key, String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String trimmed = value.trim();
        if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) {
            return Boolean.parseBoolean(trimmed);
        }
        logger.warn("option {} is not a boolean: {}, {} is used", key, value, defaultValue);
        return defaultValue;
    }
}
