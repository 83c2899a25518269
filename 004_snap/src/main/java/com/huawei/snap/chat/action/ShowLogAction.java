/*
 * Opens the plugin's log folder in the system file manager. update enables and shows the action
 * only when VersionUtil reports that logging is on. actionPerformed builds the path
 * user-home/mylogs/<IDE name and version with other characters removed> and creates that directory
 * if it is missing. It then asks the AWT Desktop API to open the directory. Every failure is only
 * written to the log.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类 ShowLogAction
 *
 */
public class ShowLogAction extends MyAnAction {
    private static final Logger log = LoggerFactory.getLogger(ShowLogAction.class);

    /**
     * ShowLogAction
     */
    ShowLogAction() {
        super(I18nBundle.message("show.log.with.name", PluginInfoUtils.getPluginName()));
    }

    /**
     * update
     *
     * @param e e
     */
    @Override
    public void update(@NotNull AnActionEvent e) {
        e.getPresentation().setEnabledAndVisible(VersionUtil.isLogEnabled());
    }

    /**
     * actionPerformed
     *
     * @param anActionEvent AnActionEvent
     */
    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
        String userHome = System.getProperty("user.home");
        String nameVersion = PluginInfoUtils.getIdeNameVersion();
        String dir = nameVersion.replaceAll("[^a-zA-Z0-9.\u4e00-\u9fa5]", "");
        File logsDir = new File(Paths.get(userHome, "mylogs", dir).toUri());

        if (!logsDir.exists() || !logsDir.isDirectory()) {
            // mkdir creates only the last path segment and its return value is not used; if it
            // fails, the check below logs the error.
            logsDir.mkdir();
        }
        // Checks again after mkdir, because mkdir may have failed, for example when a regular file
        // already has that name.
        if (logsDir.exists() && logsDir.isDirectory()) {
            try {
                // The support check comes first, because Desktop.getDesktop throws where the
                // Desktop API is unavailable, such as in headless environments.
                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    desktop.open(logsDir);
                } else {
                    log.error("Desktop API is not supported on this platform.");
                }
            } catch (IOException e) {
                log.error("Failed to open log folder");
            }
        } else {
            log.error("{} is not a directory or it is not existed", logsDir.getPath());
        }
    }
}
