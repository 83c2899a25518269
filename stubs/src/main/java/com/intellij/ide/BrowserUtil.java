// Stand-in for the IntelliJ Platform's com.intellij.ide.BrowserUtil: opens a URL in the web browser (logged when none can open).
package com.intellij.ide;

import com.intellij.openapi.diagnostic.Logger;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URI;
import javax.swing.Action;

public final class BrowserUtil {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("BrowserUtil");

    private BrowserUtil() {
    }

    public static void browse(String url) {
        browse(URI.create(url));
    }

    public static void browse(URI uri) {
        LOG.info("browse " + uri);
        try {
            // Where no desktop browser is available, this stub opens nothing and only logs, while
            // the platform tries its own browser launchers.
            if (!GraphicsEnvironment.isHeadless() && java.awt.Desktop.isDesktopSupported()
                && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                java.awt.Desktop.getDesktop().browse(uri);
            }
        } catch (IOException | RuntimeException e) {
            LOG.info("no browser to open " + uri + ": " + e);
        }
    }
}
