// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.PathManager: the IDE's install folders (here under the user's home).
package com.intellij.openapi.application;

import java.io.File;

public final class PathManager {
    private PathManager() {
    }

    public static String getHomePath() {
        return System.getProperty("idea.home.path", System.getProperty("user.home") + File.separator + ".ide-stubs");
    }

    /** The IDE's configuration folder, where settings, persistent states and the password safe are saved. */
    public static String getConfigPath() {
        return System.getProperty("idea.config.path", getHomePath() + File.separator + "config");
    }

    public static String getBinPath() {
        return getHomePath() + File.separator + "bin";
    }
}
