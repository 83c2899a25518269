/*
 * Holds the plugin's application-wide settings as a persistent component stored in
 * CodeElfPersistentState.xml. getState hands the live instance to the platform for saving, and
 * loadState copies stored values onto that same instance. Several defaults are computed when the
 * instance is built, from the IDE registry, the IDE version or the plugin build. The registry
 * setters write both the field and the matching IDE registry key, so the two stay in step when
 * changed through them.
 */
package com.huawei.codeelf.common.settings;

import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.RegistryUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
        name = "com.huawei.codeelf.common.settings.CodeElfPersistentState",
        storages = @Storage("CodeElfPersistentState.xml")
)
public class CodeElfPersistentState implements PersistentStateComponent<CodeElfPersistentState> {
    public boolean isFirstInstallationV3 = true;
    public boolean isFirstInstallationV4 = true;
    public boolean isFirstInstallationV5 = true;
    public boolean isFirstInstallationV6 = true;
    public boolean isFirstInstallationV7 = true;
    public boolean isFirstInstallationV8 = true;
    public boolean isFirstInstallationV9 = true;
    public String tsbotCreateSessionUrl = "";
    public String tsbotGetAnswerUrl = "";
    /**
     * Defaults to 0; the meaning of other values is set by its callers.
     */
    public int langSwitchFlag = 0;
    /**
     * Holds a ChatLangOptions locale code; the default matches AUTO, and
     * ChatLangOptions.fromLocale turns any unknown stored value into ENGLISH.
     */
    public String chatLangSwitchFlag = "auto";
    public int fontSize = 12;
    public boolean keepContext = true;
    /**
     * desc: Personal Defined Prompt.
     */
    public String personalPrompt;
    public String tsbotDomainUrl = "";
    public String region;

    /**
     * uttimer
     */
    private String utTimerStateMap;

    public boolean isFullLineCompletionPluginDisabled = false;
    public String username = "";
    /**
     * for  code complete
     */
    private String gitInfoForCodeGen = null;

    public boolean shouldTip = true;

    public boolean codeInterpreterSwitch = false;

    public boolean reasoningProcessSwitch = true;

    /**
     * Stores the level's string form, not the LogLevel constant, so the saved value stays a plain
     * string.
     */
    public String logLevel = LogLevel.INFO.getLevel();


    /**
     * 步骤引导json存储
     */
    public String stepGuideStorage = "";

    public String shortCutKeyStrategy = "";

    public String inlineChatShortCutKeyStrategy = "";

    /**
     * jcef 的相关注册表配置，提供修改能力
     */
    // 支持 jcef 的能力，ide.browser.jcef.enabled
    public boolean registryJcefSwitch = Registry.get("ide.browser.jcef.enabled").asBoolean();
    // 开启 OSR 渲染能力，ide.browser.jcef.osr.enabled
    public boolean registryJcefOsrSwitch = Registry.get("ide.browser.jcef.osr.enabled").asBoolean();
    /**
     * The key comes from RegistryUtils.getOsrKey, the same key that
     * setRegistryJcefCodeMateOsrSwitch writes.
     */
    public boolean registryJcefCodeMateOsrSwitch = Registry.get(RegistryUtils.getOsrKey()).asBoolean();
    // 关闭 GPU 硬件加速能力，ide.browser.jcef.gpu.disable
    public boolean registryJcefGPUSwitch = Registry.get("ide.browser.jcef.gpu.disable").asBoolean();
    // 开启沙盒能力，ide.browser.jcef.sandbox.enable
    public boolean registryJcefSandBoxSwitch = initRegistryJcefSandBoxSwitch();
    // beta版本功能是否开启
    public boolean betaCodeDebugSwitch = true;
    public boolean betaCodeOptimizeSwitch = true;
    /**
     * Defaults to off when VersionUtil reports an internal build and on otherwise.
     */
    public boolean betaUtFixSwitch = !VersionUtil.isInternal();

    /**
     * Defaults to on only when PluginInfoUtils reports a DevEco build.
     */
    public boolean betaHarmonySwitch = PluginInfoUtils.isDevEcoVersion();

    /**
     * Custom Rule configs
     */
    public Map<String, Boolean> ruleOpenMapper = new HashMap<>();

    public Map<String, String> forkRepoUrlMap = new HashMap<>();

    /**
     * If we Auto write ".codemate/.gitignore".
     */
    public Map<String, Boolean> codemateDirGitignoreWriteStatusMap = new HashMap<>();

    /**
     * Returns the single application-level instance registered with the platform, so every caller
     * shares and changes the same fields.
     */
    public static CodeElfPersistentState getInstance() {
        return ApplicationManager.getApplication().getService(CodeElfPersistentState.class);
    }


    public String FeedbackUserContact = "";

    @Override
    @Nullable
    public CodeElfPersistentState getState() {
        // Returning this means the platform saves the current field values as they are at save
        // time.
        return this;
    }

    @Override
    public void loadState(@NotNull CodeElfPersistentState state) {
        // Copying into this instance, rather than replacing it, keeps references already obtained
        // from getInstance valid.
        XmlSerializerUtil.copyBean(state, this);
    }

    public String getUtTimerStateMap() {
        return utTimerStateMap;
    }

    public void setUtTimerStateMap(String utTimerStateMap) {
        this.utTimerStateMap = utTimerStateMap;
    }

    public void setGitInfoForCodeGen(String gitInfoForCodeGen) {
        this.gitInfoForCodeGen = gitInfoForCodeGen;
    }

    public String getGitInfoForCodeGen() {
        return this.gitInfoForCodeGen;
    }

    /**
     * 223 以上版本读取注册表的沙盒配置，223 及以下版本返回 true
     */
    public boolean initRegistryJcefSandBoxSwitch() {
        // For example, a major version of 223 returns true without touching the registry, while
        // 231 reads the ide.browser.jcef.sandbox.enable key.
        int ideaVersion = PluginInfoUtils.getMajorIntelliJIDEAVersion();
        if (ideaVersion > 223) {
            return Registry.get("ide.browser.jcef.sandbox.enable").asBoolean();
        } else {
            return true;
        }
    }

    /**
     * Each registry setter changes the persisted field first and then the IDE registry value under
     * the key shown.
     */
    public void setRegistryJcefSwitch(Boolean registryJcefSwitch) {
        this.registryJcefSwitch = registryJcefSwitch;
        updateRegistry("ide.browser.jcef.enabled", registryJcefSwitch);
    }

    public void setRegistryJcefOsrSwitch(Boolean registryJcefOsrSwitch) {
        this.registryJcefOsrSwitch = registryJcefOsrSwitch;
        updateRegistry("ide.browser.jcef.osr.enabled", registryJcefOsrSwitch);
    }

    public void setRegistryJcefCodeMateOsrSwitch(Boolean registryJcefCodeMateOsrSwitch) {
        this.registryJcefCodeMateOsrSwitch = registryJcefCodeMateOsrSwitch;
        updateRegistry(RegistryUtils.getOsrKey(), registryJcefCodeMateOsrSwitch);
    }

    public void setRegistryJcefGPUSwitch(Boolean registryJcefGPUSwitch) {
        this.registryJcefGPUSwitch = registryJcefGPUSwitch;
        updateRegistry("ide.browser.jcef.gpu.disable", registryJcefGPUSwitch);
    }

    public void setRegistryJcefSandBoxSwitch(Boolean registryJcefSandBoxSwitch) {
        this.registryJcefSandBoxSwitch = registryJcefSandBoxSwitch;
        updateRegistry("ide.browser.jcef.sandbox.enable", registryJcefSandBoxSwitch);
    }

    /**
     * There is no field for this switch, so it is read from the registry on each call and is not
     * saved in this component.
     */
    public boolean getOutOfProcessSwitch() {
        return Registry.get("ide.browser.jcef.out-of-process.enabled").asBoolean();
    }

    public void setOutOfProcessSwitch(Boolean registryJcefSandBoxSwitch) {
        // Writes the given value, whatever its parameter name, only to the out-of-process registry
        // key.
        updateRegistry("ide.browser.jcef.out-of-process.enabled", registryJcefSandBoxSwitch);
    }

    private static void updateRegistry(String key, Boolean registryJcefSwitch) {
        RegistryValue registry = Registry.get(key);
        registry.setValue(registryJcefSwitch);
    }
}
