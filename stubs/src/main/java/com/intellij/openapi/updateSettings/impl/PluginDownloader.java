// Stand-in for the IntelliJ Platform's com.intellij.openapi.updateSettings.impl.PluginDownloader: downloads and installs a plug-in update (nothing to download here).
package com.intellij.openapi.updateSettings.impl;

import com.intellij.openapi.diagnostic.Logger;

import com.intellij.ide.plugins.PluginNode;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.BuildNumber;

public class PluginDownloader {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("PluginDownloader");

    private final PluginNode node;

    private PluginDownloader(PluginNode node) {
        this.node = node;
    }

    public static PluginDownloader createDownloader(PluginNode node, String host, BuildNumber build)
        throws java.io.IOException {
        return new PluginDownloader(node);
    }

    public PluginId getId() {
        return node.getPluginId();
    }

    /**
     * Always false here, as nothing is downloaded, while the platform downloads the plug-in and
     * returns whether it is ready to install.
     */
    public boolean prepareToInstall(ProgressIndicator indicator) throws java.io.IOException {
        LOG.info("no plug-in download in the stand-in: " + node.getPluginId());
        return false;
    }

    public void install() {
        LOG.info("install of " + node.getPluginId() + " skipped: nothing was downloaded");
    }
}
