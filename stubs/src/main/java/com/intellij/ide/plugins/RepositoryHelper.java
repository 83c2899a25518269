// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.RepositoryHelper: reads the plug-in list of a marketplace (no marketplace is reachable here).
package com.intellij.ide.plugins;

import com.intellij.openapi.diagnostic.Logger;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.intellij.openapi.progress.ProgressIndicator;

/** Lists the plug-ins of a repository; with no repository to reach, the list is empty. */
public final class RepositoryHelper {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("RepositoryHelper");

    private RepositoryHelper() {
    }

    public static List<PluginNode> loadPlugins(String repositoryUrl, Object build, ProgressIndicator indicator)
        throws IOException {
        LOG.info("plug-in repository not reachable from the stand-in: " + repositoryUrl);
        return new ArrayList<>();
    }
}
