/*
 * Resolves file extensions and language names to display names and telemetry labels. Customized
 * entries from a bundled JSON resource are consulted first, then the LanguageMapEnum constants,
 * which putIntoMap copies into cache maps on first use. readCustomizedLanguageConfig must run
 * before lookups for customized entries to take effect; until then only enum values apply. When
 * nothing matches, each lookup returns its own input.
 */
package com.huawei.codeelf.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.huawei.codeelf.common.model.LanguageMap;
import com.huawei.codeelf.common.model.LanguageMapEnum;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageMapUtil {
    private static final Logger log = LoggerFactory.getLogger(LanguageMapUtil.class);
    private static final String LANGUAGE_STANDARD_CUSTOMIZED_CONFIG_PATH = "config/language-standard-config.json";
    /**
     * Keyed by extension exactly as written in the JSON; lookups lowercase the extension before
     * querying, so only lower-case keys can match.
     */
    private static final Map<String, LanguageMap> customizedLanguageMap = new HashMap<>();
    /**
     * Language name to telemetry label, filled from the same JSON entries.
     */
    private static final Map<String, String> customizedLanguageTelemetryMap = new HashMap<>();
    /**
     * Filled lazily by putIntoMap, one entry per extension that has been looked up and matched.
     */
    private static final Map<String, LanguageMapEnum> languageMapEnumMap = new HashMap<>();
    /**
     * Language name to telemetry label for enum constants already cached; holds the language name
     * itself when the constant's telemetry is blank.
     */
    private static final Map<String, String> languageTelemetryMap = new HashMap<>();

    /**
     * A missing resource leaves both maps untouched without logging. I/O and parse errors are
     * logged and swallowed. Entries sharing an extension overwrite each other, so the last one
     * wins, and a second call adds to the maps without clearing them.
     */
    public static void readCustomizedLanguageConfig() {
        try (InputStream input = LanguageMapUtil.class.getClassLoader().getResourceAsStream(LANGUAGE_STANDARD_CUSTOMIZED_CONFIG_PATH)) {
            if (input != null) {
                String jsonStr = com.intellij.openapi.util.io.FileUtil.loadTextAndClose(input);
                List<LanguageMap> LanguageMapList = JSON.parseArray(jsonStr, LanguageMap.class);
                LanguageMapList.forEach(languageMap -> {
                    customizedLanguageMap.put(languageMap.getExtension(), languageMap);
                    customizedLanguageTelemetryMap.put(languageMap.getLanguage(), languageMap.getTelemetry());
                });
            }
        } catch (IOException | JSONException ex) {
            log.error("[LanguageMapUtil] Failed to get language map from {}. exception={}", LANGUAGE_STANDARD_CUSTOMIZED_CONFIG_PATH, ex.getMessage());
        }
    }

    public static String getLanguage(@NotNull VirtualFile virtualFile) {
        return getLanguageFromExt(virtualFile.getExtension());
    }

    public static String getLanguage(@NotNull PsiFile psiFile) {
        VirtualFile virtualFile = psiFile.getVirtualFile();
        // A PSI file with no backing virtual file, such as an in-memory one, falls back to its PSI
        // language's display name instead of extension mapping.
        return virtualFile != null ? getLanguageFromExt(virtualFile.getExtension()) : psiFile.getLanguage().getDisplayName();
    }

    /**
     * Example: "PY" is lowercased to "py", a customized entry for "py" wins over the enum, and an
     * unknown "xyz" returns "xyz". A blank extension is not lowercased and comes back unchanged.
     */
    public static String getLanguageFromExt(String extension) {
        String language = "";
        if (StringUtils.isNotBlank(extension)) {
            extension = extension.toLowerCase(Locale.ROOT);
        }
        if (customizedLanguageMap.containsKey(extension)) {
            language = customizedLanguageMap.get(extension).getLanguage();
        } else if (putIntoMap(extension)) {
            language = languageMapEnumMap.get(extension).getLanguage();
        }

        return StringUtils.isNotBlank(language) ? language : extension;
    }

    /**
     * Follows the same lookup order as getLanguageFromExt but reads the telemetry label; a blank
     * label falls back to the lowercased extension.
     */
    public static String getTelemetryFromExt(String extension) {
        String telemetry = "";
        if (StringUtils.isNotBlank(extension)) {
            extension = extension.toLowerCase(Locale.ROOT);
        }
        if (customizedLanguageMap.containsKey(extension)) {
            telemetry = customizedLanguageMap.get(extension).getTelemetry();
        } else if (putIntoMap(extension)) {
            telemetry = languageMapEnumMap.get(extension).getTelemetry();
        }

        return StringUtils.isNotBlank(telemetry) ? telemetry : extension;
    }

    /**
     * Checks the customized map, then the enum cache, then scans every enum constant linearly; the
     * scan's hit is not cached, so repeat lookups of an uncached language scan again.
     */
    public static String getTelemetryFromLanguage(String language) {
        String telemetry = "";
        if (customizedLanguageTelemetryMap.containsKey(language)) {
            telemetry = customizedLanguageTelemetryMap.get(language);
        } else if (languageTelemetryMap.containsKey(language)) {
            telemetry = languageTelemetryMap.get(language);
        } else {
            for (LanguageMapEnum value : LanguageMapEnum.values()) {
                if (StringUtils.equals(value.getLanguage(), language)) {
                    telemetry = value.getTelemetry();
                    break;
                }
            }
        }
        return StringUtils.isNotBlank(telemetry) ? telemetry : language;
    }

    /**
     * Returns true when the extension is known, caching the first matching enum constant and
     * recording its language's telemetry so getTelemetryFromLanguage can find it without scanning.
     */
    private static boolean putIntoMap(String extension) {
        if (languageMapEnumMap.containsKey(extension)) {
            return true;
        }
        for (LanguageMapEnum value : LanguageMapEnum.values()) {
            if (value.getExtension().equals(extension)) {
                languageMapEnumMap.put(extension, value);
                String curLanguage = value.getLanguage();
                String curTelemetry = value.getTelemetry();
                languageTelemetryMap.put(curLanguage, StringUtils.isNotBlank(curTelemetry) ? curTelemetry : curLanguage);
                return true;
            }
        }
        return false;
    }
}
