/*
 * Holds the run configuration read from a JSON object at construction, with each field tagged by
 * its JSON key and whether that key is required. Lombok's @Data supplies the getters and setters
 * that other code reads and writes through. For a boolean field named isOptimizeMemory it produces
 * isOptimizeMemory and setOptimizeMemory, so accessor names follow the field names, not the JSON
 * keys.
 */
package com.huawei.fixbot.server.codearts.conf;

import com.google.gson.JsonObject;
import com.huawei.fixbot.common.config.InitializationParam;
import com.huawei.fixbot.common.config.RpcConfigurable;
import com.huawei.fixbot.common.exception.FixBotInitializeException;

import java.lang.reflect.Field;
import java.util.List;

import lombok.Data;

/**
 * 描述: FixBot配置
 */
@Data
public class CodeArtsConf implements RpcConfigurable {

    @InitializationParam(name = "globs")
    private List<String> globs;

    @InitializationParam(name = "fixbotEnvDir", isRequired = true)
    private String fixbotEnvDir;

    @InitializationParam(name = "os", isRequired = true)
    private String os;

    @InitializationParam(name = "configJsons", isRequired = true)
    private List<String> configJsonPaths;

    @InitializationParam(name = "configRepository", isRequired = false)
    private String configRepository;

    @InitializationParam(name = "configBranch", isRequired = false)
    private String configBranch;

    @InitializationParam(name = "configTaskIds", isRequired = false)
    private List<String> configTaskIds;

    @InitializationParam(name = "ccConfigJson", isRequired = false)
    private String ccConfigJson;

    @InitializationParam(name = "isCcConfigJsonEnable", isRequired = false)
    private boolean isCcConfigJsonEnable = true;

    @InitializationParam(name = "formatConfigUri", isRequired = false)
    private String formatConfigUri;

    @InitializationParam(name = "enableHeartBeat", isRequired = false)
    private boolean enableHeartBeat = false;

    @InitializationParam(name = "optimizeMemory", isRequired = false)
    private boolean isOptimizeMemory = false;

    @InitializationParam(name = "optimizeCpu", isRequired = false)
    private boolean isOptimizeCpu = false;

    @InitializationParam(name = "enableCheck", isRequired = false)
    private boolean isEnableCheck = true;

    /**
     * Field initializers run before this loop, so the defaults above stay in place unless
     * initFieldValue, reached through the RpcConfigurable interface, assigns a value for that
     * field.
     */
    public CodeArtsConf(JsonObject jsonObject) throws FixBotInitializeException {
        for (Field field : this.getClass().getDeclaredFields()) {
            initFieldValue(field, jsonObject);
        }
    }
}
