package com.huawei.codeelf.common.util;

import com.huawei.toolkit.constants.CommonConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edition switches of the plug-in build, read from version.properties. The release type is one of
 * "internal", "hc" (public cloud), "hcs" (private cloud, also when the toolkit config says HCS)
 * and "poc"; the system property codeelf.release.type overrides the file, so one build can be run
 * as another edition.
 */
public class VersionUtil {
    private static final Logger log = LoggerFactory.getLogger(VersionUtil.class);

    private static final String RELEASE_TYPE_PROPERTY = "codeelf.release.type";

    private static final String INTERNAL = "internal";

    private static final String HC = "hc";

    private static final String HCS = "hcs";

    private static final String POC = "poc";

    /**
     * Loaded once, when the class initializes. A missing file leaves every switch at its default.
     */
    private static final Properties PROPERTIES = initInstance();

    private static Properties initInstance() {
        Properties properties = new Properties();
        try (InputStream is = VersionUtil.class.getClassLoader().getResourceAsStream("version.properties")) {
            if (is != null) {
                properties.load(is);
            }
        } catch (IOException e) {
            log.error("load version properties error", e);
        }
        return properties;
    }

    public static Properties getPROPERTIES() {
        return PROPERTIES;
    }

    /**
     * The release type, lower case; HCS when the toolkit is configured as an HCS plug-in.
     */
    public static String getReleaseType() {
        if (CommonConstants.IS_PLUGIN_HCS) {
            return HCS;
        }
        return System.getProperty(RELEASE_TYPE_PROPERTY, PROPERTIES.getProperty("release.type", HC))
                .trim().toLowerCase(java.util.Locale.ROOT);
    }

    public static boolean isInternal() {
        return INTERNAL.equals(getReleaseType());
    }

    /**
     * A proof-of-concept build is a public-cloud build with its own switches.
     */
    public static boolean isHc() {
        return HC.equals(getReleaseType()) || isPoc();
    }

    public static boolean isHcs() {
        return HCS.equals(getReleaseType());
    }

    public static boolean isPoc() {
        return POC.equals(getReleaseType());
    }

    /**
     * Name of the folder the plug-in keeps in each project root, e.g. ".codemate".
     */
    public static String getProjectLevelRootName() {
        return PROPERTIES.getProperty("project.level.root.name", ".codemate");
    }

    /**
     * Plug-in ids checked for updates at start-up, comma separated in the file.
     */
    public static List<String> getPluginsToUpdate() {
        return Arrays.stream(PROPERTIES.getProperty("plugins.to.update", "").split(","))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    /**
     * JSON object with the window settings of the build, e.g. {"isSupportSingleLogin":false}.
     */
    public static String getWindowMateConfig() {
        return PROPERTIES.getProperty("window.mate.config", "{}");
    }

    public static boolean isLogEnabled() {
        return flag("log.enabled", true);
    }

    public static boolean autoCheckPluginUpdate() {
        return flag("auto.check.plugin.update", false);
    }

    public static boolean autoUpdatePlugin() {
        return flag("auto.update.plugin", false);
    }

    public static boolean supportHarmony() {
        return flag("support.harmony", false);
    }

    public static boolean isEnableDirectoryUTGenerate() {
        return flag("enable.directory.ut.generate", true);
    }

    public static boolean enableUTBranchDepthCoverage() {
        return flag("enable.ut.branch.depth.coverage", false);
    }

    public static boolean enableUTFixRun() {
        return flag("enable.ut.fix.run", false);
    }

    public static boolean enableChatPreferredLanguage() {
        return flag("enable.chat.preferred.language", true);
    }

    public static boolean enableCodeInterpreter() {
        return flag("enable.code.interpreter", false);
    }

    public static boolean enableRagOnly() {
        return flag("enable.rag.only", false);
    }

    public static boolean enableWorkspace() {
        return flag("enable.workspace", false);
    }

    public static boolean defaultEnableGutter() {
        return flag("default.enable.gutter", true);
    }

    public static boolean isRegeneratePaginationEnabled() {
        return flag("enable.regenerate.pagination", true);
    }

    /**
     * A switch of the current edition: "<release type>.<key>" wins over the plain key.
     */
    private static boolean flag(String key, boolean defaultValue) {
        String value = PROPERTIES.getProperty(getReleaseType() + "." + key, PROPERTIES.getProperty(key));
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
