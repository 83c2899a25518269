/*
 * Reads IDE and plugin identity from the IntelliJ platform once, in the static initializer, and
 * exposes it through static getters and capability flags. IDE checks compare the product-code
 * prefix before the first dash of the build string, via isIdeSupported. getPluginInfoHeaders
 * bundles the IDE name, IDE version, plugin name and plugin version into a map for use as HTTP
 * headers.
 */
package com.huawei.codeelf.common.util;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.ide.plugins.cl.PluginAwareClassLoader;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.application.impl.ApplicationInfoImpl;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.util.Pair;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginInfoUtils {

    private static final Logger log = LoggerFactory.getLogger(PluginInfoUtils.class);

    private static final String IDE_NAME_VERSION;
    private static final String IDEA_VERSION;
    private static final String IDE_PRODUCT_CODE;
    private static final String IDE_FULL_NAME;

    private static final PluginDescriptor PLUGIN_INFO;
    private static final Boolean SUPPORT_OHOS;
    private static final Boolean SUPPORT_HARMONY;
    private static final Boolean SUPPORT_ARKTS;
    private static final Boolean SUPPORT_DEVECO;

    static {
        IDE_NAME_VERSION = ApplicationInfo.getInstance().getFullApplicationName();
        IDEA_VERSION = ApplicationInfo.getInstance().getBuild().asString();
        IDE_PRODUCT_CODE = ApplicationInfo.getInstance().getBuild().getProductCode();
        IDE_FULL_NAME = ApplicationNamesInfo.getInstance().getFullProductName();
        SUPPORT_OHOS = CommonUtil.hasOhosPlugin();
        // The cast requires this class to be loaded by a plugin class loader; otherwise class
        // initialization fails. PLUGIN_INFO must be set before SUPPORT_ARKTS reads its
        // since-build.
        PLUGIN_INFO = ((PluginAwareClassLoader) (PluginInfoUtils.class.getClassLoader())).getPluginDescriptor();
        // Must be assigned before SUPPORT_ARKTS, because supportDevEco() unboxes this field and
        // would throw on a null Boolean.
        SUPPORT_DEVECO = VersionUtil.supportHarmony() && isDevEcoVersion();
        // True when harmony is supported and the product code is DS, or it is CL while
        // VersionUtil.isHcs() is false.
        SUPPORT_HARMONY = VersionUtil.supportHarmony() && (isDevEcoVersion() || (isCLionVersion() && !VersionUtil.isHcs()));
        // Also needs the plugin's since-build to equal exactly "223.0"; any other value, including
        // null, gives false.
        SUPPORT_ARKTS = supportDevEco() && CommonUtil.hasOhosPlugin() && "223.0".equals(PLUGIN_INFO.getSinceBuild());
    }

    /**
     * Declared after the static block, which never reads it, so the textual initialization order
     * does not affect it.
     */
    public static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");

    /**
     * Get Plugin Id
     */
    public static String getPluginIdString() {
        return getPluginId().getIdString();
    }

    public static IdeaPluginDescriptor getPlugin() {
        return PluginManagerCore.getPlugin(PLUGIN_INFO.getPluginId());
    }

    public static PluginId getPluginId() {
        return PLUGIN_INFO.getPluginId();
    }

    /**
     * When VersionUtil.isInternal() is false, the localized hc.plugin.name text is shown instead
     * of the descriptor name.
     */
    public static String getPluginName() {
        if (!VersionUtil.isInternal()) {
            return I18nBundle.message("hc.plugin.name");
        }
        return PLUGIN_INFO.getName();
    }

    public static String getPluginVersion() {
        return PLUGIN_INFO.getVersion();
    }

    public static Path getPluginPath() {
        return PLUGIN_INFO.getPluginPath();
    }

    public static String getIdeaVersion() {
        return IDEA_VERSION;
    }

    /**
     * For example, a build string "IU-231.9011" gives "IU".
     */
    public static String getIdeProductCode() {
        return getIdeaVersion().split("-")[0];
    }

    /**
     * The second element is the text between the first and second dash, e.g. "231.9011" from
     * "IU-231.9011". A build string without a dash makes info[1] throw.
     */
    public static Pair<String, String> getIdeInfo() {
        String[] info = getIdeaVersion().split("-");
        return Pair.create(getIdeFullName(), info[1]);
    }

    /**
     * Exact, case-sensitive match on the prefix; an empty argument list gives false.
     */
    public static boolean isIdeSupported(String... supportedIdeList) {
        String ideaVersion = getIdeaVersion();
        String[] result = ideaVersion.split("-");
        return Arrays.stream(supportedIdeList).anyMatch(ide -> ide.equals(result[0]));
    }

    public static boolean isIDEAVersion() {
        return isIdeSupported("IC", "IU");
    }

    public static boolean isPyCharmVersion() {
        return isIdeSupported("PY", "PC");
    }

    public static boolean isGoVersion() {
        return isIdeSupported("GO");
    }

    public static boolean isPhpStormVersion() {
        return isIdeSupported("PS");
    }

    public static boolean isRubyMineVersion() {
        return isIdeSupported("RM");
    }

    public static boolean isCLionVersion() {
        return isIdeSupported("CL");
    }

    public static boolean isDevEcoVersion() {
        return isIdeSupported("DS");
    }

    public static boolean isWebstormVersion() {
        return isIdeSupported("WS");
    }

    /**
     * A new map is built on each call, so callers may modify it freely.
     */
    public static Map<String, String> getPluginInfoHeaders() {
        Map<String, String> headers = new HashMap<>();
        Pair<String, String> ideInfo = getIdeInfo();
        headers.put("ide-name", ideInfo.getFirst());
        headers.put("ide-version", ideInfo.getSecond());
        headers.put("plugin-name", getPluginNameByVersion());
        headers.put("plugin-version", getPluginVersion());
        return headers;
    }

    /**
     * Chooses between two fixed names by VersionUtil.isInternal(); both end in _jetbrains.
     */
    public static String getPluginNameByVersion() {
        String suffix = "_jetbrains";
        if (VersionUtil.isInternal()) {
            return "codemate" + suffix;
        }
        return "snap" + suffix;
    }

    /**
     * True if the named markdown client plugin is installed, or if the API version, trimmed,
     * starts with "JBC".
     */
    public static boolean isJetbrainsClient() {
        IdeaPluginDescriptor plugin = PluginManagerCore.getPlugin(PluginId.getId("com.intellij.jetbrains.client.markdown"));
        if (plugin != null) {
            log.info("Find Plugin Markdown For Jetbrains Client.");
        }
        String apiVersion = "";
        try {
            apiVersion = ApplicationInfo.getInstance().getApiVersion();
        } catch (NoSuchMethodError e) {
            log.error("Get ApiVersion from getApiVersion failed. Not such method.", e);
        }
        return plugin != null || StringUtils.startsWith(StringUtils.trim(apiVersion), "JBC");
    }

    public static String getIdeFullName() {
        return IDE_FULL_NAME;
    }

    public static String getIdeNameVersion() {
        return IDE_NAME_VERSION;
    }

    public static boolean supportArkTS() {
        return SUPPORT_ARKTS;
    }

    public static boolean supportHarmony() {
        return SUPPORT_HARMONY;
    }

    public static boolean supportDevEco() {
        return SUPPORT_DEVECO;
    }

    /**
     * Requires both the OHOS plugin flag and the plugin-name check in isCodeGenieDevEco.
     */
    public static boolean supportCodeGenie() {
        return SUPPORT_OHOS && isCodeGenieDevEco();
    }

    public static boolean supportOhos() {
        return SUPPORT_OHOS;
    }

    /**
     * 插件名是否为CodeGenie-DevEco插件
     */
    public static boolean isCodeGenieDevEco() {
        // Compares the plugin-name header, which comes from getPluginNameByVersion, with
        // "codegenie_deveco".
        Map<String, String> headers = getPluginInfoHeaders();
        String pluginVersion = headers.getOrDefault("plugin-name", null);
        if ("codegenie_deveco".equals(pluginVersion)) {
            return true;
        }
        return false;
    }

    public static int getMajorIntelliJIDEAVersion() {
        int majorVersion = 0;
        try {
            // For example, "231.9011.34" yields 231. A non-numeric first part is logged and leaves
            // the result at 0.
            String stringWithoutProductCode = ApplicationInfoImpl.getShadowInstance().getBuild().asStringWithoutProductCode();
            majorVersion = Integer.parseInt(stringWithoutProductCode.split("\\.")[0]);
        } catch (NumberFormatException numberFormatException) {
            log.error("[UpdatePlugin][installOrUpdatePlugin] number format exception e={}", numberFormatException.getMessage());
        }
        return majorVersion;
    }

    public static String getFullVersion() {
        ApplicationInfo applicationInfo = ApplicationInfo.getInstance();
        return applicationInfo.getFullVersion();
    }

}
