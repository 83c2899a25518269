/*
 * Logs plugin installs and uninstalls; when the uninstalled plugin's id equals this plugin's own
 * id, it strips the lines EnvConfigUtil added to the IDE startup script.
 */
package com.huawei.codeelf.common.listener;

import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginStateListener;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyPluginStateListener implements PluginStateListener {
    private static final Logger log = LoggerFactory.getLogger(MyPluginStateListener.class);

    @Override
    public void install(@NotNull IdeaPluginDescriptor ideaPluginDescriptor) {
        log.info("installed {}", ideaPluginDescriptor.getName());
    }

    @Override
    public void uninstall(@NotNull IdeaPluginDescriptor descriptor) {
        log.info("uninstall {}", descriptor.getName());
        // Uninstall events for other plugins are only logged.
        if (descriptor.getPluginId().getIdString().equals(PluginInfoUtils.getPluginIdString())) {
            // clear OS env config from the IDE startup script
            EnvConfigUtil.clearOSEnv();
        }
    }
}
