/*
 * Turns a rule configuration into a JSON settings file for the engine named fixbotengine-cxx and
 * writes it to disk. writeRuleSettings creates the file if it is missing, builds the JSON tree
 * through buildParameterSettings, pretty-prints it with Gson, and reports success as a boolean.
 * The tree always has an empty "global" object and a "local" array. Each checker of an enabled
 * rule whose tool matches the engine name and which has at least one arg becomes one entry in that
 * array.
 */
package com.huawei.fixbot.codecheckcdt.adapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.huawei.fixbot.common.rules.jsonbean.Arg;
import com.huawei.fixbot.common.rules.jsonbean.Checker;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;
import com.huawei.fixbot.common.rules.jsonbean.Rule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 本类将FixBot默认配置文件转换成CDT平台的配置文件，并写入到文件中。
 *
 */

public class CdtConfigAdapter {
    private static final Logger LOGGER = LogManager.getLogger(CdtConfigAdapter.class);
    /**
     * Compared case-insensitively against each checker's tool, so only checkers for this engine
     * are exported.
     */
    private static final String ENGINE_NAME = "fixbotengine-cxx";

    /**
     * Returns true only after the JSON is written and false on an IOException while writing; a
     * failed file creation is only logged, and the open below is still attempted.
     */
    public static boolean writeRuleSettings(String configFilePath, JsonConfiguration jsonConfiguration) {
        File file = new File(configFilePath);
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    LOGGER.error("create file {} failed.", configFilePath);
                }
            } catch (IOException e) {
                LOGGER.error("create file {} throws exception.", configFilePath);
            }
        }
        // Opening the stream replaces any earlier content, so the file holds only the latest
        // settings.
        try (OutputStream out = new FileOutputStream(file)) {
            JsonObject configObject = buildParameterSettings(jsonConfiguration);
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            out.write(gson.toJson(configObject).getBytes());
            out.close();
            LOGGER.info("Rule configuration is saved to file: " + configFilePath);
            return true;
        } catch (IOException e) {
            LOGGER.error("failing to write parameter settings to file: " + configFilePath);
        }
        return false;
    }

    /**
     * For a null configuration or an empty or null rule array, the result is just
     * {"global":{},"local":[]}.
     */
    private static JsonObject buildParameterSettings(JsonConfiguration jsonConfiguration) {
        JsonObject rootObject = new JsonObject();
        JsonObject globalSettings = new JsonObject();
        JsonArray localSettings = new JsonArray();
        // The containers are attached before they are filled; later additions to localSettings
        // show up in rootObject because it holds the same objects.
        rootObject.add("global", globalSettings);
        rootObject.add("local", localSettings);
        if (jsonConfiguration == null) {
            return rootObject;
        }
        Rule[] ruleArray = jsonConfiguration.rules;
        if (ruleArray == null || ruleArray.length == 0) {
            return rootObject;
        }

        for (Rule rule : ruleArray) {
            if (rule.enabled) {
                for (int i = 0; i < rule.checkers.length; i++) {
                    Checker ruleChecker = rule.checkers[i];
                    if (ENGINE_NAME.equalsIgnoreCase(ruleChecker.tool) && ruleChecker.args != null
                        && ruleChecker.args.length > 0) {
                        JsonObject ruleSettings = new JsonObject();
                        // The entry is appended before its properties are set; the later
                        // addProperty calls change the object already in the array.
                        localSettings.add(ruleSettings);
                        ruleSettings.addProperty("ruleName", ruleChecker.checker);
                        for (Arg arg : ruleChecker.args) {
                            // Example: checker "X" with one arg whose key is "max" gives
                            // {"ruleName":"X","max":<its value>}; an arg keyed "ruleName" would
                            // replace the checker name, because addProperty overwrites an existing
                            // key.
                            ruleSettings.addProperty(arg.key, arg.value);
                        }
                    }
                }
            }
        }
        return rootObject;
    }
}
