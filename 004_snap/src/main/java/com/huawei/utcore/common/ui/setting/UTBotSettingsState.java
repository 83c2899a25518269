package com.huawei.utcore.common.ui.setting;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The unit-test settings the user chose, kept by the IDE. Every option is the string "enabled" or
 * "disabled" (or free text for the naming options) under its settings key, e.g.
 * "ut.use.llm.enhance".
 */
@State(
        name = "com.huawei.utcore.common.ui.setting.UTBotSettingsState",
        storages = @Storage("UTBotSettingsState.xml")
)
public class UTBotSettingsState implements PersistentStateComponent<UTBotSettingsState> {
    public static final String USE_LLM_ENHANCE = "ut.use.llm.enhance";

    public static final String ENABLE_BRANCH_DEPTH_COVERAGE = "ut.enable.branch.depth.coverage";

    public static final String ENABLE_DIRECTORY_GENERATE = "ut.enable.directory.generate";

    /**
     * Option values by settings key; an option never set reads as "disabled".
     */
    public Map<String, String> values = new HashMap<>();

    public static UTBotSettingsState getInstance() {
        return ApplicationManager.getApplication().getService(UTBotSettingsState.class);
    }

    @Override
    public UTBotSettingsState getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull UTBotSettingsState state) {
        XmlSerializerUtil.copyBean(state, this);
    }

    public String getValue(String key) {
        return values.getOrDefault(key, "disabled");
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    public String getUseLLMEnhance() {
        return getValue(USE_LLM_ENHANCE);
    }

    public void setUseLLMEnhance(String useLLMEnhance) {
        setValue(USE_LLM_ENHANCE, useLLMEnhance);
    }

    public String getEnableBranchDepthCoverage() {
        return getValue(ENABLE_BRANCH_DEPTH_COVERAGE);
    }

    public void setEnableBranchDepthCoverage(String enableBranchDepthCoverage) {
        setValue(ENABLE_BRANCH_DEPTH_COVERAGE, enableBranchDepthCoverage);
    }
}
