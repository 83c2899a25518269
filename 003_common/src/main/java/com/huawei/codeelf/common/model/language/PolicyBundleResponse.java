/*
 * Holds the policy settings that arrive from a server as JSON, read and written through fastjson.
 * Each field is a list bound by @JSONField to a snake_case key, so the JSON keys, not the Java
 * names, decide what gets filled. A key missing from the payload leaves its field null rather than
 * an empty list. The getters return the lists exactly as stored, and the setters replace whole
 * lists.
 */
package com.huawei.codeelf.common.model.language;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class PolicyBundleResponse {

    /**
     * Most lists hold LanguageInfo entries. The element type declared here decides how fastjson
     * converts each array element, so changing it changes how existing payloads are parsed.
     */
    @JSONField(name = "code_completion_language")
    private List<LanguageInfo> codeCompletionLanguage;

    @JSONField(name = "ut_generation_language")
    private List<LanguageInfo> utGenerationLanguage;

    @JSONField(name = "jdk_upgrade_language")
    private List<LanguageInfo> jdkUpgradeLanguage;

    @JSONField(name = "edit_suggestion")
    private List<LanguageInfo> editSuggestion;

    /**
     * The JSON key extension_routing is bound to a field with a different name. Renaming the field
     * is harmless, but changing the annotation stops existing payloads from filling it.
     */
    @JSONField(name = "extension_routing")
    private List<ExtensionInfo> extensionInfoList;

    @JSONField(name = "user_model_list")
    private List<UserModel> userModelList;

    @JSONField(name = "plugin_config")
    private List<PluginConfig> pluginConfigs;

    @JSONField(name = "beta_config")
    private List<BetaConfig> betaConfigs;

    /**
     * The elements are typed as Object, so fastjson hands back its own generic values, such as a
     * JSONObject for a JSON object. Callers have to check the runtime type themselves.
     */
    @JSONField(name = "intent_recognition")
    private List<Object> intentRecognition;

    @JSONField(name = "enable_w3_search")
    private List<Object> enableW3Search;

    @JSONField(name = "codebase")
    private List<LanguageInfo> codebase;

    /**
     * The key mcp_enable maps to enableMcp, with the words in the other order. The getter and
     * setter follow the field name, not the key.
     */
    @JSONField(name = "mcp_enable")
    private List<LanguageInfo> enableMcp;

    @JSONField(name = "common_pdu_accounts")
    private List<CommonPduAccount> commonPduAccounts;

    public List<LanguageInfo> getCodeCompletionLanguage() {
        return codeCompletionLanguage;
    }

    public List<LanguageInfo> getUtGenerationLanguage() {
        return utGenerationLanguage;
    }

    public List<LanguageInfo> getJdkUpgradeLanguage() {
        return jdkUpgradeLanguage;
    }

    public List<LanguageInfo> getEditSuggestion() {
        return editSuggestion;
    }

    public List<ExtensionInfo> getExtensionInfoList() {
        return extensionInfoList;
    }

    public List<UserModel> getUserModelList() {
        return userModelList;
    }

    public List<PluginConfig> getPluginConfigs() {
        return pluginConfigs;
    }

    public List<BetaConfig> getBetaConfigs() {
        return betaConfigs;
    }

    public List<Object> getIntentRecognition() {
        return intentRecognition;
    }

    public List<Object> getEnableW3Search() {
        return enableW3Search;
    }

    public List<LanguageInfo> getCodebase() {
        return codebase;
    }

    public List<LanguageInfo> getEnableMcp() {
        return enableMcp;
    }

    public List<CommonPduAccount> getCommonPduAccounts() {
        return commonPduAccounts;
    }

    public void setCodeCompletionLanguage(List<LanguageInfo> codeCompletionLanguage) {
        this.codeCompletionLanguage = codeCompletionLanguage;
    }

    public void setUtGenerationLanguage(List<LanguageInfo> utGenerationLanguage) {
        this.utGenerationLanguage = utGenerationLanguage;
    }

    public void setJdkUpgradeLanguage(List<LanguageInfo> jdkUpgradeLanguage) {
        this.jdkUpgradeLanguage = jdkUpgradeLanguage;
    }

    public void setEditSuggestion(List<LanguageInfo> editSuggestion) {
        this.editSuggestion = editSuggestion;
    }

    public void setExtensionInfoList(List<ExtensionInfo> extensionInfoList) {
        this.extensionInfoList = extensionInfoList;
    }

    public void setUserModelList(List<UserModel> userModelList) {
        this.userModelList = userModelList;
    }

    public void setPluginConfigs(List<PluginConfig> pluginConfigs) {
        this.pluginConfigs = pluginConfigs;
    }

    public void setBetaConfigs(List<BetaConfig> betaConfigs) {
        this.betaConfigs = betaConfigs;
    }

    public void setIntentRecognition(List<Object> intentRecognition) {
        this.intentRecognition = intentRecognition;
    }

    public void setEnableW3Search(List<Object> enableW3Search) {
        this.enableW3Search = enableW3Search;
    }

    public void setCodebase(List<LanguageInfo> codebase) {
        this.codebase = codebase;
    }

    public void setEnableMcp(List<LanguageInfo> enableMcp) {
        this.enableMcp = enableMcp;
    }

    public void setCommonPduAccounts(List<CommonPduAccount> commonPduAccounts) {
        this.commonPduAccounts = commonPduAccounts;
    }
}
