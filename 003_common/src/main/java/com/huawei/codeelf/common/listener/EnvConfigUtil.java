/*
 * Adds or removes environment-variable export lines in the IDE's shell startup script, but only on
 * Linux systems whose os-release ID matches a configured id. checkOSEnv and clearOSEnv both go
 * through changeOSEnv. It reads feature flags and version thresholds from CommonBundle, picks a
 * shared-library path for LD_PRELOAD and LD_LIBRARY_PATH plus a TZ value, and hands the resulting
 * EnvConfig entries to updateIdeaSh. getNewLines rewrites the script's lines and sets each entry's
 * exist flag, which updateIdeaSh reads afterwards, so it must run first.
 */
package com.huawei.codeelf.common.listener;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionCompareUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.SystemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvConfigUtil {
    private static final Logger log = LoggerFactory.getLogger(EnvConfigUtil.class);

    /**
     * env config line for the IDE startup script
     *
     */
    static class EnvConfig {
        String envName;
        String envValue;
        boolean isPath;
        String line;
        /**
         * Set to true by getNewLines when the script already holds this exact line; insertion
         * skips entries that have it set.
         */
        boolean exist;
        /**
         * Every generated line ends with this marker, and getNewLines treats any script line
         * ending with it as written here.
         */
        String suffix = "#codearts";

        public EnvConfig(String envName, String envValue, boolean isPath, boolean exist) {
            this.envName = envName;
            this.envValue = envValue;
            this.isPath = isPath;
            this.exist = exist;
            // With isPath the previous value is kept: LD_PRELOAD with /opt/a.so gives export
            // LD_PRELOAD="/opt/a.so:$LD_PRELOAD", while TZ with UTC gives export TZ=UTC, each
            // followed by a space and the suffix.
            if (isPath) {
                line = String.format(Locale.ROOT, "export %s=\"%s:$%s\"", envName, envValue, envName);
            } else {
                line = String.format(Locale.ROOT, "export %s=%s", envName, envValue);
            }
            line += " " + suffix;
        }

        public String getPrefix() {
            return String.format(Locale.ROOT, "export %s=", envName);
        }
    }

    /**
     * Update OS env when plugin startup
     *
     */
    public static void checkOSEnv() {
        log.info("Check OS env");
        changeOSEnv(true);
    }

    /**
     * clean OS env when plugin uninstall
     *
     */
    public static void clearOSEnv() {
        log.info("Clear OS env");
        changeOSEnv(false);
    }

    /**
     * Check is UOS system
     *
     * @return isUOS
     */
    public static boolean isUOS() {
        String osName = SystemInfo.OS_NAME;
        String targetReleaseId = CommonBundle.message("env.config.os.release.id");
        log.info("Current OS: {}", osName);
        // Any OS name without Linux returns false before the file is read.
        if (!osName.contains("Linux")) {
            return false;
        }

        String osReleaseFile = "/etc/os-release";
        String releaseName = "";
        String releaseVersion = "";
        String releaseId = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(osReleaseFile))) {
            String line;
            // Keys are matched by prefix, so VERSION_ID= is not taken for VERSION=, and a later
            // ID= line overwrites an earlier one; only the ID decides the result.
            while ((line = reader.readLine()) != null) {
                log.info("OS release line: {}", line);
                if (line.startsWith("NAME=")) {
                    releaseName = line.split("=")[1].replace("\"", "");
                    log.info("os-release NAME: {}", releaseName);
                } else if (line.startsWith("VERSION=")) {
                    releaseVersion = line.split("=")[1].replace("\"", "");
                    log.info("os-release VERSION: {}", releaseVersion);
                } else if (line.startsWith("ID=")) {
                    releaseId = line.split("=")[1].replace("\"", "");
                    log.info("os-release ID: {}", releaseId);
                }
            }
        } catch (IOException e) {
            // A read failure is only logged, and the comparison uses whatever ID was read before
            // it.
            log.error("Get OS info fail", e);
        }
        log.info("Current targetReleaseId: {}", targetReleaseId);
        return releaseId.equalsIgnoreCase(targetReleaseId);
    }

    /**
     * update OS env
     *
     * @param isInstall isInstall
     */
    private static void changeOSEnv(boolean isInstall) {
        // Both flags come from bundle text, so any value other than true, in any letter case,
        // counts as off.
        boolean enableConfigOS = Boolean.parseBoolean(CommonBundle.message("env.config.os.enable"));
        boolean enableConfigTZ = Boolean.parseBoolean(CommonBundle.message("env.config.timezone.enable"));
        if (!enableConfigOS && !enableConfigTZ) {
            // 无需更新配置
            return;
        }

        String minVersion = CommonBundle.message("env.config.libcef.ide.min.version");
        String midVersion = CommonBundle.message("env.config.libcef.ide.mid.version");
        if (!isUOS()) {
            // 非UOS系统
            return;
        }

        String soPath;
        String ideVersion = ApplicationInfo.getInstance().getFullVersion();
        String homePath = PathManager.getHomePath();
        String ideaShPath = homePath + CommonBundle.message("env.config.sh.relative.path");
        String tz = CommonBundle.message("env.config.timezone");

        // The mid threshold is tried before the min one; if neither passes, the method returns, so
        // even clearOSEnv removes nothing.
        if (VersionCompareUtil.checkIDEVersion(midVersion, ideVersion)) {
            // 满足 midVersion 时使用 IDE 自带的 libcef 文件
            soPath = homePath + CommonBundle.message("env.config.libcef.relative.path");
        } else if (VersionCompareUtil.checkIDEVersion(minVersion, ideVersion)) {
            // 满足 minVersion 时使用插件中的 glibc 文件
            Path pluginPath = PluginInfoUtils.getPluginPath();
            soPath = pluginPath + CommonBundle.message("env.config.glibc.relative.path");
        } else {
            // 不支持的 IDE 版本
            log.info("Unsupported IDE version: {}", ideVersion);
            return;
        }

        // The list order is the order in which the lines are inserted; removal builds the same
        // list because getNewLines matches on the generated text.
        List<EnvConfig> envConfigs = new ArrayList<>() {{
            if (enableConfigOS) {
                add(new EnvConfig("LD_PRELOAD", soPath, true, false));
                add(new EnvConfig("LD_LIBRARY_PATH", soPath, true, false));
            }
            if (enableConfigTZ) {
                add(new EnvConfig("TZ", tz, false, false));
            }
        }};

        updateIdeaSh(ideaShPath, envConfigs, isInstall);
    }

    private static void updateIdeaSh(String ideaShPath, List<EnvConfig> envConfigs, boolean isInstall) {
        if (CollectionUtils.isEmpty(envConfigs)) {
            log.info("No config need to update");
            return;
        }

        if (!new File(ideaShPath).exists()) {
            log.error("Get sh file fail, path: {}", ideaShPath);
            return;
        }

        if (isInstall) {
            for (EnvConfig envConfig : envConfigs) {
                // Only on install does a missing library file abort the whole update, so no
                // preload line points at an absent file; TZ is not a path entry and is not
                // checked.
                if (envConfig.isPath && !new File(envConfig.envValue).exists()) {
                    log.error("Get env file fail, path: {}", envConfig.envValue);
                    return;
                }
            }
        }

        try {
            // Read all lines and process
            List<String> newLines = getNewLines(ideaShPath, envConfigs, isInstall);

            // Insert missing config after the leading comment lines
            if (isInstall) {
                // If every entry already matched a script line, the file is left unwritten and no
                // restart notice is shown.
                boolean needUpdate = envConfigs.stream().anyMatch(obj -> !obj.exist);
                if (!needUpdate) {
                    log.info("No need to update file, path: {}", ideaShPath);
                    return;
                }

                // New lines go after the leading lines whose trimmed text starts with #. For a
                // shebang plus two comment lines, insertPosition reaches 3 and the entries land at
                // indexes 3, 4 and 5; a blank line ends the run.
                int insertPosition = 0;
                while (insertPosition < newLines.size() &&
                    newLines.get(insertPosition).trim().startsWith("#")) {
                    insertPosition++;
                }
                for (EnvConfig envConfig : envConfigs) {
                    // Entries with an empty value, such as empty timezone text, are never
                    // inserted.
                    if (!envConfig.exist && ObjectUtils.isNotEmpty(envConfig.envValue)) {
                        newLines.add(insertPosition++, envConfig.line);
                    }
                }
            }

            // Write the updated content back to the file
            Files.write(Paths.get(ideaShPath), newLines);
            // On removal the script is rewritten even when it held no marked lines.
            log.info("Update file success, path: {}", ideaShPath);

            if (isInstall) {
                // The exports only reach an IDE started through the script, so the notice offers a
                // restart.
                NotificationUtil.info(ProjectManager.getInstance().getDefaultProject(),
                    PluginInfoUtils.getPluginName(), I18nBundle.message("env.config.change.info.restart"),
                    new NotificationAction(I18nBundle.message("notify.restart.title")) {
                        @Override
                        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                            ApplicationManager.getApplication().restart();
                        }
                    });
            }
        } catch (IOException e) {
            log.error("Update file fail, path: {}", ideaShPath);
        }
    }

    @NotNull
    private static List<String> getNewLines(String ideaShPath, List<EnvConfig> envConfigs, boolean isInstall)
        throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(ideaShPath));
        List<String> newLines = new ArrayList<>();
        for (String line : lines) {
            boolean found = false;
            boolean isOldConfig = false;
            // A line equal to an entry's text marks that entry as existing and is kept only on
            // install. Any other line with the suffix, such as one holding an old library path, is
            // dropped in both modes and replaced by updateIdeaSh on install.
            for (EnvConfig envConfig : envConfigs) {
                if (line.equals(envConfig.line)) {
                    // 配置一致
                    found = true;
                    envConfig.exist = true;
                    if (isInstall) {
                        newLines.add(line);
                    }
                    // Stopping at the first match lets found override an isOldConfig set by
                    // earlier entries.
                    break;
                } else if (line.endsWith(envConfig.suffix)) {
                    // 清理旧配置
                    isOldConfig = true;
                }
            }
            if (!found && !isOldConfig) {
                newLines.add(line);
            }
        }
        return newLines;
    }
}
